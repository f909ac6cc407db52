/*
 * Fits PCAReduction and KPCAReduction with an Elbo measure choosing the dimension, then projects
 * new rows with the fitted model. The PCA test uses a diagonal matrix, so the chosen directions
 * are unit vectors and the scores can be read straight off the input. The KPCA test builds a
 * gaussian kernel matrix with Kernels, fits on it, and then projects raw encodings against the
 * same broadcast centers. It also fits on a tall (row, column, value) table.
 */
package com.valnelin.typeform_structure.models

import com.valnelin.typeform_structure.LocalSpark.{elbo, spark}
import com.valnelin.typeform_structure.models.latent_space.estimators.{KPCAReduction, PCAReduction}
import com.valnelin.typeform_structure.models.transformations.{Kernels, SuitKernels}
import org.junit.Assert._
import org.junit.Test

class LatentSpaceTest {
  import spark.implicits._

  @Test def pcaChoosesKByTheElboAndScoresWithVTransposed(): Unit = {
    // singular values 10, 9, 1 and 0.5: k = 1, 2, 3 explain 100/182.25, 181/182.25 and 182/182.25
    val data = Seq(Seq(10.0, 0, 0, 0), Seq(0, 9.0, 0, 0), Seq(0, 0, 1.0, 0), Seq(0, 0, 0, 0.5)).toDF("x")
    // The candidate k values are 1, 2 and 3, and the test checks below that the Elbo with a 0.5
    // minimum keeps k = 2.
    val pca = new PCAReduction().setNumberOfClusters("1,2,3").setMinVarExplained(0.5).setXCols("x").
      setGoodnessOfFitMeassures(List(elbo(0.5)))
    val model = pca.fit(data)
    pca.saveStats(spark.sparkContext)
    model.setXCols("x").setYHatCols("latent").setStats(pca.getStats)

    assertEquals(2, model.reductionMatrix.numCols)
    // V holds the first two unit vectors, up to their signs
    val scores = model.transform(Seq(Seq(3.0, 4.0, 5.0, 6.0)).toDF("x")).select("latent").as[Seq[Double]].head()
    // The first two columns of V are unit vectors, so the scores are x0 = 3 and x1 = 4, with abs
    // removing the sign.
    assertEquals(Seq(3.0, 4.0), scores.map(math.abs))
  }

  @Test def kpcaProjectsEveryFormOnTheChosenDimensions(): Unit = {
    val centers = Seq(Seq(0.0, 0.0), Seq(2.0, 0.0), Seq(0.0, 4.0), Seq(3.0, 3.0))
    val points = centers.zipWithIndex.map(c => (c._2.toDouble, c._1)).toDF("center_id", "center")
    // Kernels emits one (_0, _1, kernel_value) row per ordered pair of centers, using windowLength
    // 2 and an exponent floor of -10.
    val kernelMatrix = new Kernels().setHpKernel("windowLength:2").setKernelFunction(SuitKernels.gaussian).setThreshold(-10).
      setXCols("center").setYHatCols("kernel_value").setIdCol("center_id").transform(points)

    // of two tries, the Elbo keeps the one that explains more: two dimensions
    val model = new KPCAReduction().setNumberOfDimensions("1,2").setGoodnessOfFitMeassures(List(elbo(0.0))).
      setMinVarExplained(0.0).setXCols("kernel_value").fit(kernelMatrix)
    // The kernel function, centers, threshold and window length match those used to build the
    // matrix, so new encodings are projected against the same kernel.
    model.setKernelFunction(SuitKernels.gaussian).
      setKernelPoints(spark.sparkContext.broadcast(centers.map(_.toArray).toArray)).
      setThreshold(-10).setHpGaussianKernel("windowLength:2").setXCols("encoding").setYHatCols("kpca")

    val projected = model.transform(Seq(Seq(1.0, 1.0), Seq(5.0, 5.0)).toDF("encoding")).select("kpca").as[Seq[Double]].collect()
    // Each projected row has two entries, one per chosen dimension.
    assertEquals(Seq(2, 2), projected.map(_.length).toSeq)

    // a tall matrix: four rows of two columns
    val tall = Seq((0.0, 0.0, 1.0), (1.0, 1.0, 1.0), (2.0, 0.0, 2.0), (3.0, 1.0, 3.0)).toDF("_0", "_1", "value")
    val fromTall = new KPCAReduction().setNumberOfDimensions("1").setGoodnessOfFitMeassures(List(elbo(0.0))).
      setMinVarExplained(0.0).setXCols("value").fit(tall)
    // Asking only for dimension 1 gives a one-column reduction matrix.
    assertEquals(1, fromTall.reductionMatrix.numCols)
  }
}
