/*
 * Projects an input vector through a matrix, sums each Gaussian mixture component's weighted
 * density at the projected point, and returns JSON that flags the input when this sum falls below
 * the threshold.
 */
package com.valnelin.typeform_structure.predict_on_line.utils

import breeze.linalg.{DenseMatrix, DenseVector}
import breeze.stats.distributions.MultivariateGaussian
import play.api.libs.json.{JsValue, Json, Writes}

object IsAnOutlayer {
  implicit val outlayerWrites = new Writes[Outlayer] {
    def writes(outlayer: Outlayer) = Json.obj(
      "Original Encoding" -> outlayer.originalEncoding,
      "Latent Encoding" -> outlayer.latent_encoding,
      "probability" -> outlayer.prob,
      "threshold" -> outlayer.threshold,
      "outlayer" -> outlayer.is
    )
  }

  private def encodeToLatentSpace(input: DenseVector[Double], latent_space: DenseMatrix[Double]) = {
    // The latent_space column count must equal the input length or Breeze throws; the result has
    // one entry per row.
    latent_space * input
  }

  def run(threshold: Double, input: DenseVector[Double], latent_space: DenseMatrix[Double], dist: Array[(Double, MultivariateGaussian)]): JsValue = {
    val encoded = encodeToLatentSpace(input, latent_space)
    // weighted density of the encoded point under each mixture component
    var result = List[Double]()
    for (i <- dist.indices) {
      val d = dist(i)._1 * dist(i)._2.pdf(encoded)
      result = d :: result
    }
    // For example, weights 0.5 and 0.5 with densities 0.2 and 0.04 give 0.12.
    val prob = result.sum
    Json.toJson(Outlayer(input.toArray, encoded.toArray, prob, threshold, prob < threshold))
  }
}
