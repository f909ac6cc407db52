/*
 * Fits a PCA projection on an array-of-doubles column with Spark's distributed SVD, and uses it as
 * a Spark ML transformer. The number of components is chosen from a list of candidate values. fit
 * resets the shared stats param and persists the input, then calls train. train runs the SVD once
 * for each candidate, collects one proposed k from each goodness-of-fit measure, and returns V at
 * the most-proposed rank. fit wraps that V in a PCAReductionModel and, when a model path is set,
 * writes it under s3a as an object file, a text matrix and a parquet table. The model's transform
 * appends, for each row, V transposed times the input vector.
 */
package com.valnelin.typeform_structure.models.latent_space.estimators

import java.util.Date

import scala.util.{Try,Success,Failure}
import com.valnelin.typeform_structure.models.utils._
import com.valnelin.typeform_structure.models.latent_space.params._
import org.apache.spark.sql.{DataFrame,Dataset,Row}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._
import org.apache.spark.ml.{Estimator,Model}
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.util.Identifiable
import org.apache.spark.mllib.linalg.{Matrix, Vectors}
import org.apache.spark.mllib.linalg.distributed.RowMatrix
import org.apache.spark.storage.StorageLevel
import org.apache.spark.SparkContext
import org.apache.log4j.{Level, Logger}

/** @class PCAReduction
  * It train a PCA Latent Space Model and reduce the dimentionality of xCol
  * It will save the reduction matrix to the defined modelLocationPAth.
  * In the modelLocationPath it is going to store the model object, matrix in text and parquet format
  *
  * @constructor create a new PCAReduction specifying its uid
  * @param uid unique id for the estimator
  */
class PCAReduction(override val uid: String)
  extends Estimator[PCAReductionModel] with PCAParams {

  /**
   * Transient and lazy, so the logger is rebuilt after serialization; setting the level here
   * forces it to be created at construction.
   */
  @transient lazy val logPCAReduction = Logger.getLogger(this.getClass.getName)
  logPCAReduction.setLevel(Level.WARN)

  def this() = this(Identifiable.randomUID("PCAReduction"))

  def setModelLocationPath(value:String): this.type = { logPCAReduction.warn(s"Setting the ${modelLocationPath.doc} param to $value"); set(modelLocationPath, value) }

  def setNumberOfClusters(value:String): this.type = {
    // "2,5,10" becomes List(2, 5, 10); entries are not trimmed, so a space or a non-number throws
    // NumberFormatException before the param is set.
    val valueList = value.split(",").map(_.toInt).toList
    logPCAReduction.warn(s"Setting the ${numberOfClusters.doc} param to $value"); set(numberOfClusters, valueList)
  }

  def setMinVarExplained(value: Double): this.type = {
    logPCAReduction.warn(s"Setting the ${minVarExplained.doc} param to $value"); set(minVarExplained, value)
  }

  def setXCols(value: String): this.type = {
    logPCAReduction.warn(s"Setting the ${XCols.doc} param to $value"); set(XCols, value)
  }

  def setGoodnessOfFitMeassures(value:List[GoodnessOfFit]): this.type = { set(goodnessOfFitMeassures, value) }

  override def copy(extra: ParamMap): Estimator[PCAReductionModel] = defaultCopy(extra)

  /**
   * Only validates. fieldIndex throws if the column is missing, and the type must equal
   * ArrayType(DoubleType), whose elements are nullable, so an array declared non-nullable is
   * rejected.
   */
  override def transformSchema(schema: StructType): StructType = {
    val idxProperties = schema.fieldIndex($(XCols))
    val field = schema.fields(idxProperties)
    if (field.dataType != ArrayType(DoubleType)) {
      throw new Exception(s"Input type for form_id  ${field.dataType} , it should be ArrayType(DoubleType)")
    }
    schema
  }

  private def train(dataset: Dataset[_]) : org.apache.spark.mllib.linalg.Matrix = {
    import dataset.sqlContext.implicits._
    // Input column type for XCols must be Array[Double] - return RowMatrix
    val data = new RowMatrix(dataset.select($(XCols)).as[Array[Double]].rdd.map(vals => Vectors.dense(vals)))
    val inputedParams = $(stats)
    inputedParams.info += ("Starting the training at : " -> new Date().toString)
    // Dimension taken from the first row; an empty dataset throws here. The full-rank SVD supplies
    // the denominator totalExp for every explained-variance ratio.
    val n = data.rows.take(1)(0).size
    var svd = data.computeSVD(n)
    var v : org.apache.spark.mllib.linalg.Matrix = svd.V
    val s = svd.s
    val totalExp = s.toArray.map(x => x * x).sum
    val scoresRunsList: collection.mutable.Map[String,List[(Int,Double)]] = collection.mutable.Map()
    var bestList : List[Double] =   Nil
    var varianzeList : List[(Int,Double)] =   Nil
    inputedParams.info += ("Goodness Of Fit Methods Used : " -> $(goodnessOfFitMeassures).map(x => x.toString).mkString(","))

    // Each candidate k gets its own SVD. Data-based measures score a temporary model built from
    // that rank's V, and their (k, score) pairs are kept per measure name.
    for (ks <- $(numberOfClusters)){
      svd = data.computeSVD(ks)
      // Each ratio is the sum of the first k squared singular values over the full-rank sum, e.g.
      // s = (3, 2, 1) and k = 2 give 13/14 ≈ 0.929. Prepending leaves the list in reverse order of
      // numberOfClusters.
      varianzeList = (ks, svd.s.toArray.map(x => x * x).sum/totalExp )::varianzeList
      logPCAReduction.info(s"K = $ks Total EV  : ${svd.s.toArray.map(x => x * x).sum/totalExp }")
      $(goodnessOfFitMeassures).foreach {
        // The type argument is erased, so any GoodnessOfFitXData matches; @unchecked only silences
        // the warning.
        case scoreMethod: GoodnessOfFitXData[PCAReductionModel @unchecked]   =>
          val sp1 = (ks,scoreMethod.compute(dataset.toDF(),new PCAReductionModel(uid,svd.V),ks))
          val newVal =  sp1 :: scoresRunsList.getOrElse(scoreMethod.toString,Nil)
          scoresRunsList += ( scoreMethod.toString -> newVal)
        case _ =>
      }

    }
    // Each measure proposes one k. Variance-based measures receive varianzeList, and a measure of
    // any other type raises MatchError since there is no default case.
    $(goodnessOfFitMeassures).foreach {
      case scoreMethod: GoodnessOfFitNotXData   =>
        bestList =  scoreMethod.compute(varianzeList)::bestList

      case scoreMethod: GoodnessOfFitXData[_]   =>
        inputedParams.runs += (scoreMethod.toString -> scoresRunsList(scoreMethod.toString).map(e => e._1.toString + "," + e._2.toString).mkString(" "))
        // Takes the k with the highest score. Ties go to the earliest candidate: candidates (2, 5)
        // both scoring 0.8 are stored as [(5, .8), (2, .8)], the stable sort keeps that order, and
        // reverse makes 2 the head. If numberOfClusters is empty, the lookup throws.
        val i  = scoresRunsList(scoreMethod.toString).sortBy(_._2).reverse.head._1
        bestList = i.toDouble :: bestList

    }
    // Picks the k proposed most often, the largest among equally proposed ones, e.g. proposals
    // (3, 5, 3) give 3. With no goodness-of-fit measures, head throws.
    val best = bestList.groupBy(identity).toList.sortBy(e => (e._2.length, e._1)).reverse.head._1
    inputedParams.runs += ("Trainig Results : " -> varianzeList.mkString(","))
    inputedParams.runs += ("Best Value according to Elbo creiteria : " -> s"$best")
    logPCAReduction.info(s"Best Value : ${best} ")
    // Final decomposition at the chosen rank, so V has one row per input dimension and best
    // columns.
    svd = data.computeSVD(best.toInt)
    v = svd.V
    inputedParams.info += ("Number of Data used for training : " -> data.rows.count().toString())
    inputedParams.info += ("Ending the training at : " -> new Date().toString)
    // Stores the mutated Stats back so getStats and saveStats see this run's entries.
    set(stats ,inputedParams)
    v
  }

  /**
    * It logs the stats param and returns it.
    * @return
    */

  def getStats: Stats = { logPCAReduction.warn(s"Getting the ${stats.doc} param to ${stats.toString}"); $(stats)}

  /**
    * It saves the stats object as object and as text file.
    * @param sc : SparkContext
    */
  def saveStats(sc: SparkContext): Unit ={
    // Fails when modelLocationPath has no value; then nothing is deleted or written. Otherwise old
    // outputs are removed before writing, and the text form holds one line per '&'-separated piece
    // of the stats string.
    val prividedVal = Try($(modelLocationPath))
    val statsFile =   prividedVal.getOrElse("") + ".stats"
    prividedVal match {
      case Success(_) =>
        utils.deleteFile(statsFile)
        sc.parallelize( Array($(stats)), 1).saveAsObjectFile(s"s3a://${statsFile}")
        utils.deleteFile(statsFile + ".text")
        sc.parallelize($(stats).toString.split('&'), 1).saveAsTextFile(s"s3a://${statsFile}.text")
      case Failure(e) => logPCAReduction.info(s"${e.getMessage} or Value for modelLocationPath not povided ")
    }

  }

  /**
   * A fresh Stats per fit keeps entries from earlier fits out. This must run before train, which
   * reads $(stats).
   */
  private def setParamsToStats(): this.type ={
    set(stats,new Stats)
    val actualParam = $(stats)
    actualParam.hyperparameters += ("Number of clusters Tried " -> $(numberOfClusters).mkString(","))
    actualParam.hyperparameters += ("Minimum varianze explained " -> $(minVarExplained).toString)
    actualParam.hyperparameters += ("Normalized input column data" -> $(XCols))
    actualParam.hyperparameters += ("Model Saved to :" -> (Try($(modelLocationPath)) match {case Success(f) => f; case Failure(e) => e.getMessage}))
    set(stats,actualParam)
  }

  /**
   * Renders each matrix row as four-decimal, comma-separated values.
   */
  private def rebuildMatrix(m: Matrix): List[String] = {
    var total: List[List[Double]] = Nil
    var row: List[Double] = Nil

    val c = m.numCols
    val r = m.numRows
    val d = m.toArray

    for (k <- 0 until r){
      for (j <- 0 until c) {
        // Matrix.toArray is column-major, so element (k, j) sits at k + j*r. For a 2x3 matrix, row
        // 0 reads indices 0, 2 and 4.
        row :+= d(k + j * r)
      }
      total :+= row
      row = Nil
    }
    total.map(_.map(e => f"${e}%1.4f").mkString(",") )
  }

  /**
   * Order matters: stats are reset, the data is persisted for the repeated SVD passes, and then
   * train runs.
   */
  override def fit(dataset: Dataset[_]): PCAReductionModel= {
    setParamsToStats()
    dataset.persist(StorageLevel.MEMORY_AND_DISK_2)
    val output = train(dataset)
    val outputedModel = new PCAReductionModel(uid, output)
    val saveFile = Try($(modelLocationPath) )
    saveFile match  {
      case Success(filePath) =>
        utils.deleteFile(filePath)
        dataset.sqlContext.sparkContext.parallelize(Array(outputedModel), 1).saveAsObjectFile(s"s3a://$filePath")
        utils.deleteFile(s"$filePath.txt")
        // The transpose is written, so each text line is one component across all input
        // dimensions.
        dataset.sqlContext.sparkContext.parallelize(rebuildMatrix( outputedModel.reductionMatrix.transpose), 1).saveAsTextFile(s"s3a://$filePath.txt")
        utils.deleteFile(s"$filePath.parquet")

        // One parquet row per row of V, that is per input dimension, paired with its index.
        val matrixToArray = outputedModel.reductionMatrix.rowIter.map(_.toArray).zipWithIndex.map(s => Row(s._2,s._1)).toArray
        val schema = new StructType()
          .add(StructField("Index", IntegerType, false))
          .add(StructField("latent_space", ArrayType(DoubleType,false), false))
        val values= dataset.sqlContext.sparkContext.parallelize(matrixToArray)
        val allData = dataset.sqlContext.createDataFrame(values,schema)

        allData.write.parquet(s"s3a://$filePath.parquet")
      case Failure(e) => logPCAReduction.warn(e.getMessage)
    }
    // The stats string is split on ';' and then '&', and each piece is logged at warn level.
    $(stats).toString().split(";").foreach(p => p.split("&").foreach(logPCAReduction.warn(_)))
    outputedModel
  }

}

/**
  *  It transform the xCol into the latent space yHatCols
  * @param uid unique id for the estimator
  * @param reductionMatrix this is the output of the trainign method, the V matrix of the SVD.
  */

class PCAReductionModel ( override val uid: String, val reductionMatrix: Matrix)
  extends Model[PCAReductionModel] with PCAParams  {

  @transient lazy val logPCAReductionModel = Logger.getLogger(this.getClass.getName)
  logPCAReductionModel.setLevel(Level.WARN)

  override def copy(extra: ParamMap): PCAReductionModel = {
    defaultCopy(extra)
  }

  def setStats(value: Stats): this.type = { logPCAReductionModel.warn(s"Setting the ${stats.doc} param to $stats"); set(stats, value) }

  def setXCols(value: String): this.type = {
    logPCAReductionModel.warn(s"Setting the ${XCols.doc} param to $value"); set(XCols, value)
  }

  def setYHatCols(value:String): this.type = {
    logPCAReductionModel.warn(s"Setting the ${YHatCols.doc} param to $value"); set(YHatCols, value)
  }

  override def transformSchema(schema: StructType): StructType = {
    val idxProperties = schema.fieldIndex($(XCols))
    val field = schema.fields(idxProperties)
    if (field.dataType != ArrayType(DoubleType)) {
      throw new Exception(s"Input type for form_id  ${field.dataType} , it should be ArrayType(DoubleType)")
    }
    // Same validation as the estimator; adds YHatCols as an array of non-null doubles.
    schema.add(StructField($(YHatCols), ArrayType(DoubleType,false)))
  }

  private def predict(dataset: Dataset[_], u:Matrix) : DataFrame = {
    // For V of size n x k, V transposed (k x n) times an input of length n gives k scores; an
    // input of any other length throws inside the UDF.
    val latentSpaceScore = udf( (xs: scala.collection.mutable.WrappedArray[Double]) => u.transpose.multiply(Vectors.dense(xs.toArray)).toArray)
    val input = dataset.col($(XCols))
    dataset.select(col("*"), latentSpaceScore(input).as($(YHatCols)))
  }

  override def transform(dataset: Dataset[_]): DataFrame = {
    // Projects with the matrix fixed at construction.
    predict(dataset,reductionMatrix)
  }

}
