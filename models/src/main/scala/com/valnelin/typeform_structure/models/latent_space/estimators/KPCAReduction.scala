package com.valnelin.typeform_structure.models.latent_space.estimators

import com.valnelin.typeform_structure.models.latent_space.params.KPCAParams
import com.valnelin.typeform_structure.models.utils.{GoodnessOfFit, GoodnessOfFitNotXData, GoodnessOfFitXData, Stats, utils}
import org.apache.log4j.{Level, Logger}
import org.apache.spark.SparkContext
import org.apache.spark.ml.Estimator
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.util.Identifiable
import org.apache.spark.mllib.linalg.distributed.{CoordinateMatrix, MatrixEntry}
import org.apache.spark.mllib.linalg.Matrix
import org.apache.spark.sql.types.{ArrayType, DoubleType, IntegerType, StructField, StructType}
import org.apache.spark.sql.{Dataset, Row}
import org.apache.spark.storage.StorageLevel

import scala.collection.mutable.Map
import scala.util.{Failure, Success, Try}
/**
  * *****************************************************************************************
  *
  *   DIMENSIONALITY REDUCTION USING KERNEL PRINCIPAL COMPONENT ANALYSIS.
  *
  * *****************************************************************************************
  *
  *   INPUT :
  *       - a DATASET with row index (_0), column index (_1) and value columns of doubles
  *
  *   OUTPUT :
  *       - a MODEL able to be used as Transformer to reduce dimensionality
  *
  *   Scores for different runs are measure using GoodnessOfFit implemented mesuares
  *
  * *****************************************************************************************
  *
  */

class KPCAReduction(override val uid: String) extends Estimator[KPCAReductionModel] with KPCAParams {

  @transient lazy val logKPCAReduction = Logger.getLogger(this.getClass.getName)
  logKPCAReduction.setLevel(Level.WARN)

  def this() = this(Identifiable.randomUID("KPCAReduction"))

  def setModelLocationPath(value: String): this.type = {
    logKPCAReduction.warn(s"Setting the ${modelLocationPath.doc} param to $value")
    set(modelLocationPath, value)
  }

  def setNumberOfDimensions(value: String): this.type = {
    // "2,5,10" becomes List(2, 5, 10). A non-integer item throws NumberFormatException.
    val valueList = value.split(",").map(_.toInt).toList
    logKPCAReduction.warn(s"Setting the ${numberOfDimensions.doc} param to $value")
    set(numberOfDimensions, valueList)

  }

  def setMinVarExplained(value: Double): this.type = {
    logKPCAReduction.warn(s"Setting the ${minVarExplained.doc} param to $value")
    set(minVarExplained, value)
  }

  def setXCols(value: String): this.type = {
    logKPCAReduction.warn(s"Setting the ${XCols.doc} param to $value")
    set(XCols, value)
  }

  def setGoodnessOfFitMeassures(value: List[GoodnessOfFit]): this.type = {
    logKPCAReduction.warn(s"Setting the ${goodnessOfFitMeassures.doc} param to ${value.map(_.toString).mkString(",")}")
    set(goodnessOfFitMeassures, value)
  }

  override def copy(extra: ParamMap): Estimator[KPCAReductionModel] = defaultCopy(extra)

  /**
   * fieldIndex throws IllegalArgumentException when XCols, _0 or _1 is missing. All three must be
   * DoubleType.
   */
  override def transformSchema(schema: StructType): StructType = {
    val idxPropertiesXCol = schema.fieldIndex($(XCols))
    val xCol = schema.fields(idxPropertiesXCol)
    if (xCol.dataType != DoubleType) {
      throw new Exception(s"Input type for vector   ${xCol.dataType} , it should be DoubleType")
    }
    val rowField = schema.fields(schema.fieldIndex("_0"))
    if (rowField.dataType != DoubleType) {
      throw new Exception(s"Input type for row index  ${rowField.dataType} , it should be DoubleType")
    }

    val colField = schema.fields(schema.fieldIndex("_1"))
    if (colField.dataType != DoubleType) {
      throw new Exception(s"Input type for column index  ${colField.dataType} , it should be DoubleType")
    }

    schema
  }

  /**
    *
    * Chooses the number of components using the goodness of fit measures and returns the V matrix of the SVD.
    * Distribuited : Make sure of having Spark referencing when calling.
    *
    */
  private def train(dataset: Dataset[_]): Matrix= {
    import dataset.sqlContext.implicits._
    // These are distinct counts, not the largest index plus one, so gaps in the indices make them
    // smaller than the matrix size.
    val rows: Double = dataset.select("_0").distinct().count().toDouble
    val cols: Double = dataset.select("_1").distinct().count().toDouble
    val dataset2 = dataset.select("_0","_1",$(XCols))

    // toLong truncates the indices, so _0 and _1 should hold non-negative whole numbers.
    val prevToMatrux = new CoordinateMatrix(dataset2.as[(Double, Double,Double)].rdd.
      map{ r => new MatrixEntry(r._1.toLong, r._2.toLong, r._3)}).
      toIndexedRowMatrix()

    val inputedParams = $(stats)
    inputedParams.info += ("Starting the training at : " -> new java.util.Date().toString)
    val n = cols.toInt
    // The first SVD uses k = number of distinct columns. Its singular-value sum is the denominator
    // for explained variance. For s = (6, 3, 1) the total is 10, and ks = 1 with s = (6) gives
    // 0.6.
    var svd = prevToMatrux.computeSVD(n)
    var v = svd.V
    val s = svd.s
    val totalExp = s.toArray.sum
    var scoresRunsList : Map[String, List[(Int, Double)]] = Map()
    var bestList: List[Double]= List()
    var varianzeList: List[(Int,Double)] = List()
    inputedParams.info += ("Goodness Of Fit Methods Used : " -> $(goodnessOfFitMeassures).map(_.toString).mkString(","))
    for (ks <- $(numberOfDimensions)) {
      svd = prevToMatrux.computeSVD(ks)
      // Prepending leaves varianzeList in reverse order of numberOfDimensions.
      varianzeList = varianzeList.::(ks,svd.s.toArray.sum/totalExp)
      logKPCAReduction.info(s"K = $ks Total EV  : ${svd.s.toArray.sum/totalExp}")
      for (goodnessOfFit <- $(goodnessOfFitMeassures)){
        goodnessOfFit match {
          // The type argument is erased at runtime, so any GoodnessOfFitXData matches this case.
          case goodnessOfFit: GoodnessOfFitXData[PCAReductionModel @unchecked] => {
            var sp1 = (ks, goodnessOfFit
              .compute(dataset.toDF(), new PCAReductionModel(uid, svd.V), ks))
            var newVal = sp1 :: scoresRunsList.getOrElse(goodnessOfFit.toString, List())
            scoresRunsList += (goodnessOfFit.toString -> newVal)
          }
          case _ => // do nothing
        }
      }
    }
    for (goodnessOfFit <- $(goodnessOfFitMeassures)){
      goodnessOfFit match {
        case goodnessOfFit: GoodnessOfFitNotXData =>
          bestList = goodnessOfFit.compute(varianzeList) :: bestList
        case goodnessOfFit: GoodnessOfFitXData[_] => {
          // Raises NoSuchElementException if numberOfDimensions was empty, because then no run was
          // recorded under this key.
          inputedParams.runs += (goodnessOfFit.toString -> scoresRunsList(goodnessOfFit.toString).
            map(elem => elem._1.toString + "," + elem._2.toString).mkString(" "))
          // Keeps the ks with the highest score for this measure.
          bestList = scoresRunsList(goodnessOfFit.toString).sortBy(_._2).reverse.head._1.toDouble :: bestList
        }
      }
    }
    // The final number of components is the value proposed by most goodness of fit measures, the
    // highest among equally proposed ones.
    val best = bestList.groupBy(x=>x).toList.sortBy(e => (e._2.length, e._1)).reverse.head._1

    inputedParams.runs += ("Trainig Results : " -> s"${varianzeList.mkString(",")}")
    inputedParams.runs += ("Best Value according to Elbo creiteria : " -> s"$best")
    logKPCAReduction.info(s"Best Value : $best ")
    // Creo el modelo final.
    svd = prevToMatrux.computeSVD(best.toInt) // Esto es feo, podria directamente quedarme con el modelo.
    v = svd.V

    inputedParams.info += ("Number of Data used for training : " -> s"${rows.toString}")
    inputedParams.info += ("Ending the training at : " -> new java.util.Date().toString)
    set(stats,inputedParams)
    v

  }

  def getStats : Stats = {
    logKPCAReduction.warn(s"Getting the ${stats.doc} param to ${stats.toString()}")
    $(stats)
  }

  def saveStats(sc: SparkContext): Unit ={
    // When modelLocationPath is unset, the stats are only logged and nothing is saved.
    val prividedVal:Try[String] = Try($(modelLocationPath))
    prividedVal match {
      case Success(value) =>
        val statsFile = value + ".stats"
        utils.deleteFile(statsFile)
        sc.parallelize(Seq($(stats)),1).saveAsObjectFile(s"s3n://$statsFile")
        /* Write stats to a text */
        utils.deleteFile(statsFile+".text")
        // Writes one text line per '&'-separated piece of the stats string.
        sc.parallelize($(stats).toString().split('&'),1).saveAsTextFile(s"s3n://$statsFile"+".text")
      case Failure(e) => logKPCAReduction.info(s"${e.getMessage} or Value for modelLocationPath not povided ")
    }

  }

  private def setParamsToStats(): this.type = {
    set(stats,new Stats())
    val actualParam: Stats = $(stats)
    actualParam.hyperparameters += ("Number of clusters Tried " -> $(numberOfDimensions).mkString(","))
    actualParam.hyperparameters += ("Minimum varianze explained " -> $(minVarExplained).toString)
    actualParam.hyperparameters += ("Normalized input column data" -> $(XCols))
    actualParam.hyperparameters += ("Model Saved to :" ->
      (Try($(modelLocationPath)) match {
        case Success(f) => f
        case Failure(e) => e.getMessage
      }))
    set(stats, actualParam)
  }

  // Aux function
  private def rebuildMatrix(m: Matrix): List[String] = {
    var total:List[List[Double]] = List()
    var row:List[Double] = List()
    val c = m.numCols
    val r = m.numRows
    var d = m.toArray
    for (k <- 0 until r) {
      for (j <- 0 until c) {
        // m.toArray is column-major, so entry (k, j) sits at k + j * r. For r = 3, entry (1, 2) is
        // at index 7. Appending keeps the columns in order.
        row = row :+ d(k + j * r)
      }
      // Rows are appended too, so the first matrix row becomes the first string.
      total = total :+ row
      row = List()
    }
    total.map(_.map("%1.4f".format(_)).mkString(","))
  }
  override def fit(dataset: Dataset[_]): KPCAReductionModel = {

    // Replaces stats with a fresh Stats so no entries from an earlier fit remain. It must run
    // before train, which reads and extends $(stats).
    setParamsToStats()

    // The dataset is scanned many times: the distinct counts, every SVD and every goodness-of-fit
    // run.
    dataset.persist(StorageLevel.MEMORY_AND_DISK_2)
    val output = this.train(dataset)
    val outputedModel = new KPCAReductionModel(uid,output)

    // Write the model to a file
    val saveFile:Try[String] = Try($(modelLocationPath))
    saveFile match {
      case Success(filePath) =>
        // Save the model as an object file.

        utils.deleteFile(filePath)
        val model = dataset.sqlContext.sparkContext.parallelize(Seq(outputedModel),1)
        model.saveAsObjectFile(s"s3n://$filePath")

        // Save the model to a Txt
        val matrixToListString = rebuildMatrix(outputedModel.reductionMatrix.transpose)

        utils.deleteFile(s"$filePath"+".txt") // Delete if exist
        dataset.sqlContext.sparkContext.parallelize(matrixToListString,1)
          .saveAsTextFile(s"s3n://$filePath"+".txt")

        utils.deleteFile(s"$filePath"+".parquet") // Delete if exist

        // The values are parsed back from the "%1.4f" strings, so the parquet file stores them
        // rounded to 4 decimals.
        val matrixToArray =  matrixToListString.map(_.split(",").map(_.toDouble))
          .toArray
          .zipWithIndex
          .map(
          elem => Row(elem._2,elem._1)
        )

        val schema = new StructType()
          .add(StructField("Index", IntegerType, false))
          .add(StructField("encoding", new ArrayType(DoubleType,false), false))

        val allDataDataSet =  dataset.sqlContext.createDataFrame(
          dataset.sqlContext.sparkContext.parallelize(matrixToArray),schema)
        allDataDataSet.write.parquet(s"s3a://$filePath"+".parquet")

      case Failure(e) => logKPCAReduction.warn(e.getMessage)
    }

    // Logs one warning per '&' piece within each ';' section.
    $(stats).toString.split(";").
      foreach(x => x.split("&").
        foreach(logKPCAReduction.warn(_)
        )
      )

    outputedModel
  }

}
