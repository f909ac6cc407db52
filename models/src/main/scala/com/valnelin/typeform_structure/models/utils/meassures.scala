/*
 * Two goodness-of-fit measures for clustering sit under the sealed GoodnessOfFit trait. Elbo picks
 * a cluster count from (count, explained variance) pairs by scoring each interior point against
 * its neighbours with a configurable function. TemplateBased groups labelled templates into
 * classes by an alias derived from their names, runs a fitted model on them, and scores how the
 * classes spread over the predicted clusters. Both read their settings as Spark ML params. In
 * TemplateBased, compute always resolves templateName, idCol, XCols, YHatCols and alpha, while
 * threshold and aliasTemplateName are optional and probed with Try.
 */
package com.valnelin.typeform_structure.models.utils

import org.apache.log4j.{Level, Logger}
import org.apache.spark.ml.Model
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.sql.functions.{col, udf}

import scala.util.{Failure, Success, Try}
import org.apache.spark.sql.types._
import org.apache.spark.ml.param._
import org.apache.spark.ml.util.Identifiable

/**
 * Sealed, so every measure must extend one of the two traits below within this file.
 */
sealed trait GoodnessOfFit

/**
 * For measures that need the feature data, a fitted model and the cluster count k.
 */
trait GoodnessOfFitXData[T] extends GoodnessOfFit {
  def compute(data: DataFrame, m: T, k: Int): Double
}

/**
 * For measures that need only (cluster count, score) pairs.
 */
trait GoodnessOfFitNotXData extends GoodnessOfFit {
  def compute(data: Seq[(Int, Double)]): Double
}

class Elbo (override val uid: String) extends ElboParams with GoodnessOfFitNotXData {

  /**
   * Transient keeps the logger out of serialized copies, and lazy rebuilds it on first use after
   * deserialization.
   */
  @transient lazy val logElbo: Logger = Logger.getLogger(this.getClass.getName)
  def this() = this(Identifiable.randomUID("Elbo"))
  def setMinExplainVariance(value: Double): this.type = set(minExplainVariance, value)
  /**
   * The function receives the previous, current and next explained variance and returns the elbow
   * score of the current point.
   */
  def SetFunction(value: (Double,Double,Double) => Double): this.type = set(function, value)

  override def copy(extra: ParamMap): Elbo = defaultCopy(extra)
  override def toString: String = s"ELBO Goodness of fit"

  /**
   * The Int cluster count is returned widened to Double.
   */
  def compute(dataset: Seq[(Int, Double)]): Double = {

    if(dataset.length == 1) {
      logElbo.warn(s"Just ${1} value tried , elbo is not possible to calculate , the value tryied is return as optimal , no minimum on EV is used in this case")
      dataset.head._1

    } else if(dataset.length == 2) {
      logElbo.warn(s"Just ${2} value tried , elbo is not possible to calculate , the value with maximum EV  is return as optimal , no minimum on EV is used in this case")
      dataset.sortBy(_._2).reverse.head._1

    } else {
      // Builds consecutive triples, so n pairs give n-2 triples, each centred on one interior
      // point.
      val setOfvalues = dataset.toList.zip(dataset.tail).zip(dataset.tail.tail)
      // Because foldRight starts from the last triple and a replacement needs a strictly higher
      // score, ties go to the later position. Example: pairs (2,0.5),(3,0.7),(4,0.75) give one
      // triple; 3 is chosen if function(0.5,0.7,0.75) is positive and 0.7 exceeds the minimum EV.
      val result = setOfvalues.foldRight((0, Double.MinPositiveValue))((act, run) => {
        val (prev, actual, next) = (act._1._1, act._1._2, act._2)
        if ($(function)(prev._2, actual._2, next._2) > run._2 && actual._2 > $(minExplainVariance)) (actual._1, $(function)(prev._2, actual._2, next._2)) else run
      })

      // A count of 0 is the fold's seed, so it means no triple passed both tests.
      if (result._1 == 0) {
        logElbo.warn(s"No value tried explained more than the minimum EV set , the maximum  is returned.")
        dataset.sortBy(_._2).reverse.head._1
      } else {
        result._1
      }
    }
  }
  // Runs at construction, which also forces the lazy logger to be created.
  logElbo.setLevel(Level.WARN)
}

class TemplateBased[ T <: Model[T] ] (override val uid: String, dataset_input: DataFrame)
  extends GoodnessOfFitXData[T] with TemplatesBasedParams
{

  @transient lazy val logTemplateBased: Logger = Logger.getLogger(this.getClass.getName)
  def this(dataset_input: DataFrame) = this(Identifiable.randomUID("TemplateGoodnessOfFit"), dataset_input)
  override def toString: String = s"Template based Goodness of fit"
  def setAlpha(value: Double): this.type = {
    logTemplateBased.warn(s"Setting the ${alpha.doc} param to $value")
    set(alpha, value)
  }
  def setThreshold(value:Double): this.type = {
    logTemplateBased.warn(s"Setting the ${threshold.doc} param to $value")
    set(threshold, value)
  }
  def setIdCol(value: String): this.type = {
    logTemplateBased.warn(s"Setting the ${idCol.doc} param to $value")
    set(idCol, value)
  }
  def setTemplateName(value: String): this.type = {
    logTemplateBased.warn(s"Setting the ${templateName.doc} param to $value")
    set(templateName, value)
  }
  def setYHatCols(value: String):  this.type = {
    logTemplateBased.warn(s"Setting the ${YHatCols.doc} param to $value")
    set(YHatCols, value)
  }
  def setAliasTemplateName(value: String): this.type = {
    logTemplateBased.warn(s"Setting the ${aliasTemplateName.doc} param to $value")
    set(aliasTemplateName, value)
  }
  def setXCols(value: String): this.type = {
    logTemplateBased.warn(s"Setting the ${XCols.doc} param to $value")
    set(XCols, value)
  }

  override def copy(extra: ParamMap): TemplateBased[T] = defaultCopy(extra)

  case class templates(cluster_id: Array[(Long, Array[(Double, Int)])], threshold: Option[Double],cluster_nums: Int)

  /**
   * With an alias param set, drops everything from the first "(" to the last ")", splits on spaces
   * and strips non-alphanumerics. Two tokens give the last one and three give the last two, e.g.
   * "Foo Bar (x)" becomes "Bar".
   */
  private def alias(s: String): String = {
    // $ throws when the param has neither a value nor a default, so Try tells set from unset.
    Try($(aliasTemplateName)) match {
      case Success(_) =>

        val sp = s.replaceAll("\\(.*\\)", "").split(" ").map(_.replaceAll("[^A-Za-z0-9]", ""))
        sp.length match {
          case 2 => sp.last.replace(" ", "")
          case 3 => sp.tail.map(x => x.replace(" ", "")).mkString(" ")
          case _ => sp.head.replace(" ", "")
        }

      case Failure(_) => s

    }
  }

  /**
   * Reads dataset_input as (Int id, String name) columns plus the added alias, and gives each
   * distinct alias one index as template_class.
   */
  private def groupTemplates(dataset : DataFrame) : DataFrame = {
    import dataset_input.sqlContext.implicits._

    val alias_udf = {
      Try($(aliasTemplateName)) match {
        case Success(_) => udf(alias(_:String):String )
        case Failure(e) => udf(( s:String) => s)
      }
    }
    // without an alias name each template name is its own class, in a column named after the param
    val aliasColumn = Try($(aliasTemplateName)).getOrElse(aliasTemplateName.name)

    // one class index per alias, one row per template
    val groupedTemplatesByAlias =  dataset_input
      .select(col("*"),alias_udf(dataset_input.col($(templateName))).as(aliasColumn))
      .select(col("*"))
      .as[(Int, String, String)]
      .rdd

      .groupBy(_._3)
      .zipWithIndex()
      .flatMap({case  ((alias_ , record_),template_class_) => record_.map{case  ( template_id_, name_, _) => Row( template_class_.toDouble, alias_, name_, template_id_.toDouble )  }  })

    val template_class =  StructField("template_class",DoubleType,nullable = true)
    val template_alias = StructField(aliasColumn,StringType,nullable = true)
    val template_name = StructField($(templateName),StringType,nullable = true)
    val template_id = StructField($(idCol),DoubleType,nullable = true)

    val schema = StructType(List(template_class,template_alias,template_name,template_id))

    val templates = dataset_input.sqlContext.createDataFrame(groupedTemplatesByAlias,schema)

    // An inner join, so only rows whose id is a template id remain.
    dataset.select($(idCol), $(XCols)).join(templates,$(idCol))
  }
  override def compute(dataset: DataFrame, m: T, k :Int): Double = {

    val templates = groupTemplates(dataset)
    val estimated = m.transform(templates)

    import dataset_input.sqlContext.implicits._

    val estimatedCollected  = estimated
      .select("template_class", $(YHatCols))
      .as[(Double, Array[Array[Double]])]
      .rdd
      .collect()

    // Each prediction is read as (probability, cluster id). With a threshold, pairs below it are
    // dropped, but a template with none left keeps all its pairs.
    val filtered : (Array[(Double, Array[(Double, Double)])], Int) = Try($(threshold)) match {
      case Success(t2) =>
        (estimatedCollected.map{ tmp =>
          val probPlusclus = tmp._2.map(elem => (elem(0), elem(1)))
          val f1 = probPlusclus.filter(_._1 >= t2)
          if(f1.length == 0) (tmp._1,probPlusclus)
          else               (tmp._1,f1)},
          k)

      case Failure(e) => (estimatedCollected.map(elem =>(elem._1,elem._2.map(g =>(g(0),g(1))))),k)
    }

    // The first key is the template class, not the template id.
    val reStructureTemplates = filtered
      ._1
      .flatMap({case (templateId ,clust) =>
        clust.map({ case (prob, clustId) => ((templateId,clustId),prob)})})

    val sumTempClust = reStructureTemplates
      .groupBy(_._1)
      .map(elem => (elem._1, elem._2.map(t=> t._2).sum / elem._2.length))

    // For each cluster id, counts the template classes assigned to it.
    val prePurity = sumTempClust
      .toArray
      .groupBy(_._1._2)
      .map( score => (score._1 , score._2.length))

    // Keeps the largest count and the total. Counts 3,1,1 give max 3 and total 5, so purity is 1 -
    // 3/5 = 0.4.
    val prePurity2 = prePurity.toList.map(_._2).foldLeft((Double.MinPositiveValue,0.0))( (t,i) => if(i> t._1) (i.toDouble , i + t._2) else (t._1,i+t._2))

    val purity = 1 - (prePurity2._1/prePurity2._2)

    // Cluster ids 0 through k inclusive that at least one template reached. With k=4 and ids
    // {0,1,2} seen, the share without templates is (4-3)/4 = 0.25, and alpha 0.5 scores 0.5*0.4 -
    // 0.5*0.25 = 0.075.
    val preAvgWithTemplates = (0 to k).map(_.toDouble).toSet.intersect(filtered._1.flatMap(_._2.map(_._2)).toSet)
    val avgOfNonTemplates = (k.toDouble - preAvgWithTemplates.size ) / k

    // weighted purity minus the weighted share of clusters without templates
    (1- $(alpha)) * (purity) -  $(alpha) * (avgOfNonTemplates)
  }
  // Runs at construction, which also forces the lazy logger to be created.
  logTemplateBased.setLevel(Level.WARN)
}
