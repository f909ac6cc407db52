package com.valnelin.typeform_structure.models

import com.valnelin.typeform_structure.LocalSpark.{curvature, elbo, spark}
import com.valnelin.typeform_structure.models.clustering.estimators.KmeansTypeformModel
import com.valnelin.typeform_structure.models.utils.TemplateBased
import com.valnelin.typeform_structure.models.utils.utils.detectingElbo
import org.apache.spark.mllib.linalg.Vectors
import org.junit.Assert._
import org.junit.Test

class MeasuresTest {
  import spark.implicits._

  @Test def elboPicksTheElbowAboveTheMinimumExplainedVariance(): Unit = {
    val runs = Seq((1, 0.3), (2, 0.8), (3, 0.85), (4, 0.9))

    assertEquals(4.0, elbo(0.5).compute(Seq((4, 0.7))), 0)
    assertEquals(3.0, elbo(0.5).compute(Seq((2, 0.5), (3, 0.8))), 0)
    assertEquals(2.0, elbo(0.5).compute(runs), 0)
    // no elbow explains more than 0.95: the one that explains most
    assertEquals(4.0, elbo(0.95).compute(runs), 0)

    assertEquals(2, detectingElbo(curvature)(0.5)(runs.toList))
    assertEquals(0, detectingElbo(curvature)(0.95)(runs.toList))
    assertEquals(0, detectingElbo(curvature)(0.5)(runs.take(2).toList))
  }

  @Test def templatesScorePurityAgainstClustersWithoutTemplates(): Unit = {
    val forms = Seq((1, Seq(0.0, 0.0)), (2, Seq(0.0, 1.0)), (3, Seq(10.0, 0.0)), (4, Seq(10.0, 1.0))).toDF("form_id", "x")
    val templates = Seq((1, "Contact Form"), (2, "Order Form"), (3, "Customer Satisfaction Survey"),
      (4, "Net Promoter Score (NPS)")).toDF("form_id", "template_name")
    // three clusters, the third without templates: forms 1 and 2 fall in the first, 3 and 4 in the second
    val model = new KmeansTypeformModel("clusters", Array(Vectors.dense(0, 0), Vectors.dense(10, 0), Vectors.dense(0, 10))).
      setXCols("x").setYHatCols("cluster")
    def measure = new TemplateBased[KmeansTypeformModel](templates).setAlpha(0.25).setThreshold(0.5).setIdCol("form_id").
      setTemplateName("template_name").setYHatCols("cluster").setXCols("x")

    // aliases "Form", "Form", "Satisfaction Survey", "Promoter Score": classes per cluster 1 and 2,
    // purity 1 - 2/3, and one cluster in three without templates
    val aliased = measure.setAliasTemplateName("template_alias").compute(forms, model, 3)
    assertEquals(0.75 * (1.0 / 3) - 0.25 * (1.0 / 3), aliased, 1e-12)
    // four names: classes per cluster 2 and 2, purity 1 - 2/4
    assertEquals(0.75 * 0.5 - 0.25 * (1.0 / 3), measure.compute(forms, model, 3), 1e-12)
  }
}
