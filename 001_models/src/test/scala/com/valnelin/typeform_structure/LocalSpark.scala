package com.valnelin.typeform_structure

import org.apache.spark.sql.SparkSession

/** The tests' one Spark session; the master comes from the spark.master system property. */
object LocalSpark {
  lazy val spark: SparkSession = SparkSession.builder().appName("tests").getOrCreate()
}
