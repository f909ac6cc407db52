package com.valnelin.typeform_structure

import com.valnelin.typeform_structure.models.utils.Elbo
import org.apache.spark.sql.SparkSession

/** The tests' one Spark session, whose master comes from the spark.master system property. */
object LocalSpark {
  lazy val spark: SparkSession = {
    // LAPACK's first call sets up shared constants; when two executor threads make that first call
    // at once (a gaussian mixture's first step), they can corrupt them and hang, so make it here.
    breeze.linalg.eigSym(breeze.linalg.DenseMatrix.eye[Double](2))
    SparkSession.builder().appName("tests").getOrCreate()
  }

  /** The curvature score that RunModels gives every Elbo. */
  val curvature = (x: Double, y: Double, z: Double) => math.abs(z + x - 2 * y)

  def elbo(minExplainVariance: Double): Elbo = new Elbo().setMinExplainVariance(minExplainVariance).SetFunction(curvature)
}
