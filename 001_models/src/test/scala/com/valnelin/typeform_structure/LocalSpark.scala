package com.valnelin.typeform_structure

import com.valnelin.typeform_structure.models.utils.Elbo
import org.apache.spark.sql.SparkSession

/** The tests' one Spark session, whose master comes from the spark.master system property. */
object LocalSpark {
  lazy val spark: SparkSession = SparkSession.builder().appName("tests").getOrCreate()

  /** The curvature score that RunModels gives every Elbo. */
  val curvature = (x: Double, y: Double, z: Double) => math.abs(z + x - 2 * y)

  def elbo(minExplainVariance: Double): Elbo = new Elbo().setMinExplainVariance(minExplainVariance).SetFunction(curvature)
}
