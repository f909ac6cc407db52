/*
 * Maps one encoded typeform into a latent space and assigns it to the nearest cluster, returning
 * both encodings and the cluster index as JSON. run builds a Gaussian kernel vector against the
 * centers and multiplies it by the eigenvector matrix to get a latent column. It then measures
 * squared distance from that column to each row of clusters.
 */
package com.valnelin.typeform_structure.predict_on_line.utils

import breeze.linalg._
import breeze.numerics._
import com.valnelin.typeform_structure.models.transformations.SuitKernels
import org.slf4j.{Logger, LoggerFactory}
import play.api.libs.json._

object PredictStructure {

  /**
   * Json.toJson in run picks up this implicit, so consumers see these exact keys, spaces included.
   */
  implicit val predictionWrites = new Writes[StructureEncoding] {
    def writes(prediction: StructureEncoding) = Json.obj(
      "Original Encoding" -> prediction.originalEncoding,
      "Latent Encoding" -> prediction.latent_encoding,
      "Cluster" -> prediction.Cluster
    )
  }

  val logger: Logger = LoggerFactory.getLogger("ROOT")

  def run(hp: Map[String, Double],
          encodedTypeform: DenseVector[Double],
          centers: DenseMatrix[Double],
          eigenVectorsLatentSpace: DenseMatrix[Double],
          clusters: DenseMatrix[Double]
         ): JsValue = {

    logger.info(s"Centers Matrix ${centers.rows} x ${centers.cols}")

    val gaussianKernel = SuitKernels.gaussian(hp, centers, encodedTypeform, threshold = -10D)
    logger.info(s"Gaussian kernel ${gaussianKernel.length}")
    logger.info(s"Eigenvectors ${eigenVectorsLatentSpace.rows} x  ${eigenVectorsLatentSpace.cols}")

    // The kernel becomes an n x 1 column, so eigenVectorsLatentSpace.cols must equal the kernel
    // length.
    val tGaussianKernel = gaussianKernel.toDenseMatrix.t
    val kprojection = eigenVectorsLatentSpace * tGaussianKernel
    logger.info(s"Projection ${eigenVectorsLatentSpace.rows} x  ${eigenVectorsLatentSpace.cols} x ${tGaussianKernel.rows} x ${tGaussianKernel.cols}")

    // Each row of clusters is a cluster center; subtract the projection from every row
    val typeformToclusterDiff = clusters(*, ::) - kprojection.toDenseVector
    logger.info(s"Distance to cluster centers  ${clusters.rows} x  ${clusters.cols} x ${kprojection.rows} x ${kprojection.cols}")

    val elementSquaredistance = pow(typeformToclusterDiff,2)
    // Broadcasting needs clusters.cols to equal the projection length; each row sums to one
    // squared distance, e.g. diff row (1, -2) gives 5.
    val squareEuclideanDistanceToCenters = sum(elementSquaredistance(*, ::))

    // Square roots are skipped because they keep the ordering, so the same cluster wins.
    val predictedCluster = argmin(squareEuclideanDistanceToCenters)

    Json.toJson(StructureEncoding(encodedTypeform.toArray,kprojection.toArray, predictedCluster))

  }

}
