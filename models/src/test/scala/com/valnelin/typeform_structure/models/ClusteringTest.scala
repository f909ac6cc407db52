/*
 * Fits GMMClustering and KmeansTypeform over several candidate component or cluster counts, where
 * goodness-of-fit measures choose the count. Fitted models score each row as a list of (value,
 * index) pairs, one pair per component or center. The GMM test checks each value against the
 * component weight times a hand-computed 2-d gaussian density. The k-means test checks that rows
 * flagged as outliers do not shift the centers, and that exactly one pair per row marks the
 * nearest center.
 */
package com.valnelin.typeform_structure.models

import com.valnelin.typeform_structure.LocalSpark.{elbo, spark}
import com.valnelin.typeform_structure.models.clustering.estimators.{GMMClustering, KmeansTypeform}
import com.valnelin.typeform_structure.models.utils.TemplateBased
import org.apache.spark.sql.types.{ArrayType, DoubleType, StructField, StructType}
import org.junit.Assert._
import org.junit.Test

class ClusteringTest {
  import spark.implicits._

  @Test def gmmChoosesTheMixtureCountByTemplatesAndScoresEachComponent(): Unit = {
    // two groups of 160 forms on small sunflower discs around (0, 0) and (3, 3)
    val latent = (0 until 320).map { i =>
      // i / 2 is integer division, so i = 2k and 2k + 1 share radius sqrt(k + 0.5) / 60 and angle
      // k * 2.399963, with even i on the disc at the origin and odd i shifted by 3. The largest
      // radius is about 0.21, so the two discs stay far apart.
      val (r, angle, shift) = (math.sqrt(i / 2 + 0.5) / 60, i / 2 * 2.399963, 3.0 * (i % 2))
      (i, Seq(shift + r * math.cos(angle), shift + r * math.sin(angle)))
    }.toDF("form_id", "latent")
    // Forms 0 and 2 lie on the origin disc and share one template, while 1 and 3 lie on the (3, 3)
    // disc and share the other, so two components separate the templates.
    val templates = Seq((0, "Contact Form"), (2, "Contact Form"), (1, "Net Promoter Score (NPS)"), (3, "Net Promoter Score (NPS)")).
      toDF("form_id", "template_name")
    val measure = new TemplateBased(templates).setAlpha(0.5).setThreshold(0.01).setIdCol("form_id").
      setTemplateName("template_name").setAliasTemplateName("template_alias").setYHatCols("mixtures").setXCols("latent")

    // one component: purity 0, so 0; two: 0.5 * purity 0.5, both templates landing in some component
    val gmm = new GMMClustering().setNumberOfMixtureComponents("1,2").setTolerance(0.001).setNumIterations(100).
      setYHatCols("mixtures").setXCols("latent").setGoodnessOfFitMeassures(List(measure))
    val model = gmm.fit(latent)
    val fitted = model.gaussian_model
    assertEquals(2, fitted.weight.length)

    // each pair: the component's weight times its 2-d gaussian density at x, then its index
    val x = Seq(1.0, 2.0)
    // The estimator's stats are handed to the model before it transforms a single row at (1, 2),
    // between the two discs.
    model.setYHatCols("mixtures").setXCols("latent").setStats(gmm.getStats())
    val pairs = model.transform(Seq((0, x)).toDF("form_id", "latent")).select("mixtures").as[Seq[Seq[Double]]].head()
    // There are two pairs, one per component, and their second entries are the indices 0 and 1 in
    // order.
    assertEquals(Seq(0.0, 1.0), pairs.map(_(1)))
    pairs.foreach { case Seq(value, index) =>
      val gaussian = fitted.multivariateGaussianParams(index.toInt)
      // The four covariance entries are read in column-major order, as s00, s10, s01, s11.
      val Array(s00, s10, s01, s11) = gaussian.sig
      val (dx, dy) = (x(0) - gaussian.mu(0), x(1) - gaussian.mu(1))
      val determinant = s00 * s11 - s01 * s10
      // This is the Mahalanobis distance dx^T Sigma^-1 dx, using the 2x2 inverse [[s11, -s01],
      // [-s10, s00]] / determinant.
      val distance = (s11 * dx * dx - (s01 + s10) * dx * dy + s00 * dy * dy) / determinant
      val expected = fitted.weight(index.toInt) * math.exp(-distance / 2) / (2 * math.Pi * math.sqrt(determinant))
      // The tolerance is relative, at 1e-9 of the expected density.
      assertEquals(expected, value, expected * 1e-9)
    }
    // transformSchema appends the output column as the last field.
    assertEquals("mixtures", model.transformSchema(StructType(Seq(StructField("latent", ArrayType(DoubleType))))).last.name)
    gmm.saveStats(spark.sparkContext)

    // six forms, two starting points for two components; the Elbo of one count keeps it
    val small = latent.limit(6)
    val byLikelihood = new GMMClustering().setNumberOfMixtureComponents("2").setTolerance(0.001).setNumIterations(100).
      setXCols("latent").setGoodnessOfFitMeassures(List(elbo(0.0))).fit(small)
    assertEquals(2, byLikelihood.gaussian_model.weight.length)
  }

  @Test def kmeansTrainsWithoutOutliersAndFlagsTheNearestCenter(): Unit = {
    // Forms 1 to 4 form a square around (1, 1), and forms 5 to 8 form one around (11, 11). Form 9,
    // far away, is flagged as an outlier.
    val data = Seq(
      (1, Seq(0.0, 0.0), false), (2, Seq(0.0, 2.0), false), (3, Seq(2.0, 0.0), false), (4, Seq(2.0, 2.0), false),
      (5, Seq(10.0, 10.0), false), (6, Seq(10.0, 12.0), false), (7, Seq(12.0, 10.0), false), (8, Seq(12.0, 12.0), false),
      (9, Seq(100.0, 100.0), true)
    ).toDF("form_id", "encoding", "outlayer")

    // "1,2,3,4" tries 4, 3, 2 and 1 clusters; the elbow of 1 / cost is at 2, and the Elbo that no
    // elbow passes proposes the tightest fit, 4: two of three measures win
    val kmeans = new KmeansTypeform().setNumberOfClusters("1,2,3,4").setXCols("encoding").setNumOfIterations(20).
      setGoodnessOfFitMeassures(List(elbo(0.0), elbo(1e9), elbo(0.0))).setOutlayerCol("outlayer")
    val model = kmeans.fit(data)
    kmeans.saveStats(spark.sparkContext)
    val centers = model.centersMatrix.map(_.toArray.toSeq)
    // These centers are exactly the two squares' means, so form 9 took no part in training.
    // Sorting by the first coordinate makes the order deterministic.
    assertEquals(Seq(Seq(1.0, 1.0), Seq(11.0, 11.0)), centers.sortBy(_.head).toSeq)
    // setNumberOfClusters changes the same estimator, and a single count of 3 yields three
    // centers.
    assertEquals(3, kmeans.setNumberOfClusters("3").fit(data).centersMatrix.length)

    val flagged = model.setXCols("encoding").setYHatCols("cluster").transform(data).
      select("form_id", "cluster").as[(Int, Seq[Seq[Double]])].collect().toMap
    flagged.foreach { case (id, pairs) =>
      assertEquals(Seq(0.0, 1.0), pairs.map(_(1)))
      // Each row has exactly one pair whose flag is 1.0, and that pair's index picks the nearest
      // center. Form 9 at (100, 100) goes to (11, 11).
      val nearest = pairs.filter(_.head == 1.0).map(_(1).toInt)
      assertEquals(Seq(if (id <= 4) Seq(1.0, 1.0) else Seq(11.0, 11.0)), nearest.map(centers))
    }
    assertEquals("cluster", model.transformSchema(StructType(Seq(StructField("encoding", ArrayType(DoubleType))))).last.name)
  }
}
