/*
 * Checks Normalizer, OutLayers, Kernels and the SuitKernels.gaussian overloads against values
 * worked out by hand. Each test builds a small DataFrame, runs one transformer, and compares the
 * collected rows with closed-form numbers.
 */
package com.valnelin.typeform_structure.models

import com.valnelin.typeform_structure.LocalSpark.spark
import com.valnelin.typeform_structure.models.transformations.{Kernels, Normalizer, OutLayers, SuitKernels}
import breeze.linalg.{DenseMatrix, DenseVector}
import org.apache.spark.ml.param.ParamMap
import org.junit.Assert._
import org.junit.Test

class TransformationsTest {
  import spark.implicits._

  @Test def normalizerCentresAndScalesEachColumn(): Unit = {
    val encoded = Seq((1, Seq(0.0, 5.0, 1.0), 1), (2, Seq(4.0, 5.0, 3.0), 0)).toDF("form_id", "encoding", "dataSplit")
    val normalized = new Normalizer().setIdCol("form_id").setXCols("encoding").setDataSplit("dataSplit").
      setYHatCols("normalized").transform(encoded)

    // column 0: mean 2, sqrt(E[x^2] - mean^2) = sqrt(16/2 - 4) = 2; column 1 is constant; column 2: mean 2, sqrt(5 - 4) = 1
    val rows = normalized.select("form_id", "normalized").as[(Int, Seq[Double])].collect().toMap
    // Form 1 is (0 - 2) / 2 = -1, then 0 for the constant column (not a division by zero), then (1
    // - 2) / 1 = -1. Form 2 mirrors this with 1, 0 and 1.
    assertEquals(Seq(-1.0, 0.0, -1.0), rows(1))
    assertEquals(Seq(1.0, 0.0, 1.0), rows(2))
  }

  @Test def outLayersFlagsSummedFirstEntriesAtOrBelowTheThreshold(): Unit = {
    val mixtures = Seq(
      (1, Seq(Seq(0.25, 0.0), Seq(0.25, 1.0))),
      (2, Seq(Seq(0.5, 0.0), Seq(0.25, 1.0))),
      (3, Seq(Seq(0.125, 0.0), Seq(0.0, 1.0)))
    ).toDF("form_id", "mixtures")
    // The first entries sum to 0.5, 0.75 and 0.125. With a threshold of 0.5, form 1 (equal to it)
    // and form 3 are flagged. copy(ParamMap.empty) checks that the copy keeps the params that were
    // set.
    val flagged = new OutLayers().setXCols("mixtures").setYHatCols("outlayer").setThreshold(0.5).copy(ParamMap.empty).transform(mixtures)

    val rows = flagged.select("form_id", "outlayer").as[(Int, Boolean)].collect().toMap
    assertEquals(Map(1 -> true, 2 -> false, 3 -> true), rows)
  }

  @Test def kernelsGivesTheGaussianKernelAndItsDoubleCentredValue(): Unit = {
    val points = Seq((0.0, Seq(0.0, 0.0)), (1.0, Seq(2.0, 0.0)), (2.0, Seq(0.0, 4.0))).toDF("center_id", "center")
    val kernel = new Kernels().setHpKernel("windowLength:2").setKernelFunction(SuitKernels.gaussian).setThreshold(-10).
      setXCols("center").setYHatCols("kernel_value").setIdCol("center_id").transform(points)

    // exp(-0.5 * squared distance / windowLength^2): distances 4, 16 and 20
    val k = Array(
      Array(1.0, math.exp(-0.5), math.exp(-2.0)),
      Array(math.exp(-0.5), 1.0, math.exp(-2.5)),
      Array(math.exp(-2.0), math.exp(-2.5), 1.0))
    // Row sums and the total feed the double centring. Because k is symmetric, the row sums also
    // serve as column sums.
    val sums = k.map(_.sum)
    val total = sums.sum
    val rows = kernel.select("_0", "_1", "_2", "kernel_value").as[(Double, Double, Double, Double)].collect()
    // There are nine rows, one per ordered pair of the three points, including the diagonal.
    assertEquals(9, rows.length)
    rows.foreach { case (i, j, value, centred) =>
      assertEquals(k(i.toInt)(j.toInt), value, 1e-12)
      // The centred value is K_ij minus row mean i, minus column mean j, plus the grand mean.
      assertEquals(k(i.toInt)(j.toInt) - sums(i.toInt) / 3 - sums(j.toInt) / 3 + total / 9, centred, 1e-12)
    }

    // an exponent of -12.5 is capped at the threshold by every overload
    val hp = Map("windowLength" -> 2.0)
    // A distance of 10 gives -0.5 * 100 / 4 = -12.5, so the array, vector and matrix overloads all
    // return exp(-10).
    assertEquals(math.exp(-10), SuitKernels.gaussian(hp, Array(0.0), Array(10.0), -10), 0)
    assertEquals(math.exp(-10), SuitKernels.gaussian(hp, DenseVector(0.0), DenseVector(10.0), -10), 0)
    assertEquals(math.exp(-10), SuitKernels.gaussian(hp, DenseMatrix(0.0), DenseVector(10.0), -10)(0), 0)
  }
}
