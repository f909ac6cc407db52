/*
 * Calls PredictStructure.run and IsAnOutlayer.run directly on breeze matrices and reads back the
 * JSON they return. The first test traces a kernel projection and the nearest-cluster choice. The
 * second traces a latent projection, a two-component mixture density, and how that density
 * compares with the outlier threshold.
 */
package com.valnelin.typeform_structure.predict_on_line.utils

import breeze.linalg.{DenseMatrix, DenseVector}
import breeze.stats.distributions.{MultivariateGaussian, RandBasis}
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.JsValue

class OnlineTest {

  private def doubles(json: JsValue, key: String) = (json \ key).as[Seq[Double]]

  @Test def predictStructureProjectsOnTheKernelAndPicksTheNearestCluster(): Unit = {
    // squared distances to the centers 0, 4 and 100: kernel 1, e^-2, and e^-10 where the exponent is capped
    val centers = DenseMatrix((0.0, 0.0), (2.0, 0.0), (10.0, 0.0))
    // The projection is eigenVectors times the kernel vector (1, e^-2, e^-10). Row one gives 1 +
    // e^-2, and row two gives 2e^-2 + e^-10.
    val eigenVectors = DenseMatrix((1.0, 1.0, 0.0), (0.0, 2.0, 1.0))
    val clusters = DenseMatrix((0.0, 0.0), (1.0, 0.25), (2.0, 2.0))
    val json = PredictStructure.run(Map("windowLength" -> 1.0), DenseVector(0.0, 0.0), centers, eigenVectors, clusters)

    assertEquals(Seq(0.0, 0.0), doubles(json, "Original Encoding"))
    val projection = doubles(json, "Latent Encoding")
    assertEquals(1 + math.exp(-2), projection(0), 1e-12)
    assertEquals(2 * math.exp(-2) + math.exp(-10), projection(1), 1e-12)
    // (1.135, 0.271) lies nearest to the second row
    assertEquals(1, (json \ "Cluster").as[Int])
  }

  @Test def isAnOutlayerWeighsTheMixtureDensityAgainstTheThreshold(): Unit = {
    // Building breeze's MultivariateGaussian takes an implicit RandBasis, and mt0 fixes it.
    implicit val randBasis: RandBasis = RandBasis.mt0
    val mixtures = Array(
      (0.5, MultivariateGaussian(DenseVector(3.0, 2.0), DenseMatrix.eye[Double](2))),
      (0.5, MultivariateGaussian(DenseVector(3.0, 4.0), DenseMatrix.eye[Double](2) * 4.0)))
    // latentSpace times (1, 2) gives (1 + 2, 2) = (3, 2).
    val latentSpace = DenseMatrix((1.0, 1.0), (0.0, 1.0))
    val below = IsAnOutlayer.run(0.1, DenseVector(1.0, 2.0), latentSpace, mixtures)

    assertEquals(Seq(3.0, 2.0), doubles(below, "Latent Encoding"))
    // 0.5 * N((3, 2); (3, 2), I) + 0.5 * N((3, 2); (3, 4), 4 I)
    val density = 0.5 / (2 * math.Pi) + 0.5 * math.exp(-0.5) / (2 * math.Pi * 4)
    val probability = (below \ "probability").as[Double]
    assertEquals(density, probability, 1e-12)
    // The density is about 0.0796 + 0.0121 = 0.0917, which is below the 0.1 threshold, so the form
    // is flagged.
    assertTrue((below \ "outlayer").as[Boolean])

    // A threshold exactly equal to the density is not flagged, so only a density strictly below it
    // counts.
    val at = IsAnOutlayer.run(probability, DenseVector(1.0, 2.0), latentSpace, mixtures)
    assertFalse((at \ "outlayer").as[Boolean])
  }
}
