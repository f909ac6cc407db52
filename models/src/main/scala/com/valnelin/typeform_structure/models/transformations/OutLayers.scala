/*
 * A Spark ML transformer that flags rows: it sums the first entry of every inner array in the
 * input column and appends a Boolean column that is true when the sum is at or below the
 * threshold. Each transform call also replaces the stats param with fresh Stats recording the
 * threshold, which saveStats can then write out. Set XCols, YHatCols and threshold before
 * transforming, and call saveStats only after a transform, since stats has no default.
 */
package com.valnelin.typeform_structure.models.transformations

import com.valnelin.typeform_structure.models.transformations.params.OutLayersParams
import com.valnelin.typeform_structure.models.utils.Stats
import com.valnelin.typeform_structure.models.utils.utils.deleteFile
import org.apache.spark.SparkContext
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.util.Identifiable
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{ArrayType, BooleanType, DoubleType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Dataset}

import scala.util.{Failure, Success, Try}

class OutLayers(override val uid: String) extends Transformer with OutLayersParams {

  def this() = this(Identifiable.randomUID("Oulayers"))

  def copy(extra: ParamMap): OutLayers = defaultCopy(extra)

  /**
   * Accepts only an array of arrays of Double where both levels allow nulls; anything else throws
   * before the Boolean output field is added.
   */
  override def transformSchema(schema: StructType): StructType = {
    val idxProperties = schema.fieldIndex($(XCols))
    val xCol = schema.fields(idxProperties)

    xCol.dataType match {
      case ArrayType(ArrayType(DoubleType, true), true) => schema.add(StructField($(YHatCols), BooleanType))
      case _ => throw new Exception(s"Input type for form_id  ${xCol.dataType} , it should be IntegerType")
    }

  }

  def setXCols(value: String): this.type = {
    log.warn(s"Setting the ${XCols.doc} param to $XCols")
    set(XCols, value)
  }

  def setYHatCols(value: String): this.type = {
    log.warn(s"Setting the ${YHatCols.doc} param to $YHatCols")
    set(YHatCols, value)
  }

  def setThreshold(value: Double): this.type = {
    log.warn(s"Setting the ${threshold.doc} param to $threshold")
    set(threshold, value)
  }

  def setStatsFileLocation(value: String): this.type = {
    log.warn(s"Setting the ${statsFileLocation.doc} param to $value")
    set(statsFileLocation, value)
  }

  /**
   * Starts from a new Stats each time, so figures from an earlier transform are dropped.
   */
  private def setParamsToStats(): this.type = {
    set(stats, new Stats())
    var actualParam = $(stats)
    actualParam.hyperparameters += ("Number of Iterations : " -> $(threshold).toString)
    set(stats, actualParam)
  }

  def getStats(): Stats = {
    $(stats)
  }

  /**
   * If statsFileLocation is unset, $() fails inside the Try and the Failure branch only logs,
   * writing nothing.
   */
  def saveStats(sc: SparkContext): Unit = {
    val prividedVal = Try($(statsFileLocation))
    val statsFile = prividedVal.getOrElse("") + ".stats"

    prividedVal match {
      case Success(value) => {
        deleteFile(statsFile)
        // Spark's save calls refuse an existing output directory, which is why deleteFile runs on
        // each target first; one partition keeps the output in a single part file.
        sc.parallelize(Seq($(stats)), 1).saveAsObjectFile("s3a://" + statsFile)
        deleteFile(statsFile + ".text")
        // The stats text is split on '|' so each piece becomes its own line.
        sc.parallelize($(stats).toString.split('|'), 1).saveAsTextFile("s3a://" + statsFile + ".text")

      }
      case Failure(e) => log.info(s"${e.getMessage} or Value for stats file not povided ")
    }
  }

  override def transform(dataset: Dataset[_]): DataFrame = {

    // Mutates this transformer, so getStats reflects the most recent transform call.
    setParamsToStats()

    // true when the summed first entries of the rows are at or below the threshold
    val filtered = udf { (clusterProb: scala.collection.mutable.WrappedArray[scala.collection.mutable.WrappedArray[Double]]) => (clusterProb.toList.map(x=>x.toList.head).sum <= $(threshold) )  }
    // Example: [[0.2,0.8],[0.1,0.9]] gives 0.2+0.1=0.3, so with threshold 0.5 the row gets true;
    // an empty outer array sums to 0, while an empty inner array makes head throw.
    dataset.select(col("*"), filtered(dataset.col($(XCols))).as($(YHatCols)))

  }

}
