/*
 * Fits k-means cluster centers with Spark MLlib for each candidate k and picks a k by voting among
 * the supplied goodness-of-fit measures. It then retrains with that k and wraps the centers in a
 * model that tags each row with a one-hot nearest-center array. fit resets a shared Stats object
 * held in the stats param, and train, fit and saveStats read or add to it in that order. When
 * modelLocationPath is set, fit writes the centers to s3a as an object file, text and parquet. The
 * model predicts only when YHatCols is set, and it can also write cluster sizes.
 */
package com.valnelin.typeform_structure.models.clustering.estimators

import java.util.Date

import com.valnelin.typeform_structure.models.clustering.params.KmeansParams
import com.valnelin.typeform_structure.models.utils.{GoodnessOfFitNotXData, GoodnessOfFitXData, Stats, utils}
import org.apache.log4j.{Level, Logger}
import org.apache.spark.SparkContext
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.util.Identifiable
import org.apache.spark.ml.{Estimator, Model}
import org.apache.spark.mllib.linalg.{Vector, Vectors}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Dataset, Row}

import scala.util.{Failure, Success, Try}

/** Train clusters using Kmeans from mllib
  *
  * @param uid identifier
  */
class KmeansTypeform(override val uid: String) extends Estimator[KmeansTypeformModel] with KmeansParams {

  /**
   * Gives each instance a random uid with the "KmeansTypeform" prefix.
   */
  def this() = this(Identifiable.randomUID("KmeansTypeform"))

  @transient lazy val logKmeansTypeform = Logger.getLogger(this.getClass.getName)
  // This runs in the constructor, so the logger is created at once and set to WARN, and every info
  // call through it is dropped.
  logKmeansTypeform.setLevel(Level.WARN)

  def setModelLocationPath(value: String): this.type = {
    logKmeansTypeform.warn(s"Setting the ${modelLocationPath.doc} param to $value")
    set(modelLocationPath, value)
  }

  /**
   * Entries must be plain integers with no spaces, or toInt throws. "2,3,4" is stored as List(4,
   * 3, 2).
   */
  def setNumberOfClusters(value: String): this.type = {
    val valueList = value.split(",").map(_.toInt).toList
    logKmeansTypeform.warn(s"Setting the ${numberOfClusters.doc} param to $value")
    set(numberOfClusters, valueList.reverse)
  }

  def setXCols(value: String): this.type = {
    logKmeansTypeform.warn(s"Setting the ${XCols.doc} param to $value")
    set(XCols, value)
  }

  def setYHatCols(value: String): this.type = {
    logKmeansTypeform.warn(s"Setting the ${YHatCols.doc} param to $value")
    set(YHatCols, value)
  }

  def setOutlayerCol(value: String): this.type = {
    logKmeansTypeform.warn(s"Setting the ${outlayerCol.doc} param to $value")
    set(outlayerCol, value)
  }

  def setNumOfIterations(value: Int): this.type = {
    logKmeansTypeform.warn(s"Setting the ${numIterations.doc} param to $value")
    set(numIterations, value)
  }

  def setGoodnessOfFitMeassures(value: List[com.valnelin.typeform_structure.models.utils.GoodnessOfFit]): this.type = set(goodnessOfFitMeassures, value)

  override def copy(extra: ParamMap): Estimator[KmeansTypeformModel] = defaultCopy(extra)

  /**
   * Checks the input types and returns the schema unchanged. fieldIndex throws if a column name is
   * missing, and reading outlayerCol throws if it was never set. ArrayType(DoubleType) means
   * containsNull = true, so an array column declared non-nullable fails the equality test.
   */
  override def transformSchema(schema: StructType): StructType = {

    //Check properties input
    val idxPrp1 = schema.fieldIndex($(XCols))
    val xField = schema.fields(idxPrp1)
    if (xField.dataType != ArrayType(DoubleType)) {
      throw new Exception(s"Input type for form_id  ${xField.dataType} , it should be ArrayType(DoubleType)")
    }

    //Check outlayer input
    val idxPrp2 = schema.fieldIndex($(outlayerCol))
    val outlayerField = schema.fields(idxPrp2)
    if (outlayerField.dataType != BooleanType) {
      throw new Exception(s"Input type for form_id  ${outlayerField.dataType} , it should be IntegerType ")
    }

    //Return
    schema

  }

  /**
   * Must run after setParamsToStats, because it reads and adds to the Stats held in the stats
   * param. It returns the centers of a final run trained with the chosen k.
   */
  def train(dataset: Dataset[_]): Array[Vector] = {

    import dataset.sqlContext.implicits._

    val inputedParams = $(stats)

    //Prepare the input data
    /*
       oulayer Column May of May not be provided, if not proided all records will be process, if provided only records
       with a false value in the oulayer column will be considered
    */

    val t = Try($(outlayerCol))
    // An unset outlayerCol makes the Try fail, so every row is used. Rows whose flag is null pass
    // neither filter and are dropped.
    val xData = t match {
      case Success(colName) => {
        // This count only feeds Stats, but it costs a separate Spark job.
        val filtered = dataset.filter(s"${colName} == true ").count()
        inputedParams.info += ("Number of Of outlayers" -> filtered.toString)
        dataset.filter(s"${colName} == false ").select($(XCols)).as[Array[Double]]
      }
      case Failure(e) => {
        inputedParams.info += ("Number of Of outlayers" -> "Not oulayers filtered")
        logKmeansTypeform.warn("NO outlayers use , value for notOutlayerCol column not provided : " + e.getMessage)
        dataset.select($(XCols)).as[Array[Double]]
      }
    }

    //2 Parse Vector
    val data = xData.rdd.map(elem => Vectors.dense(elem))

    inputedParams.info += ("Starting the training at : " -> new Date().toString)

    //Container
    val scoresRunsList = scala.collection.mutable.Map[String, List[(Int, Double)]]()
    // bestList gets one proposed k per measure. sS holds (k, 1 / cost) scores shared by the
    // data-independent measures.
    var bestList = List[Double]()
    var sS = List[(Int, Double)]()

    //TRAINING
    inputedParams.info += ("Records used  : " -> s"${data.count()}")

    // The list is stored reversed: with "2,3,4", k = 4, 3 and 2 are trained here.
    $(numberOfClusters).foreach {
      // Each k gets a fresh, independent MLlib training run with the same iteration limit.
      ks =>

        //Train with k = ks
        val clusers: org.apache.spark.mllib.clustering.KMeansModel = org.apache.spark.mllib.clustering.KMeans.train(data, ks, $(numIterations))

        //Compute the SSE of a cluster using differnet mesures and the total_compactness wiithin cluster
        $(goodnessOfFitMeassures).foreach {
          // These measures score a temporary model built from this run's centers against the whole
          // input dataset, outlier rows included. Scores are prepended under the measure's
          // toString key.
          case i: GoodnessOfFitXData[KmeansTypeformModel] @unchecked => {
            val modelToUse = new KmeansTypeformModel(uid, clusers.clusterCenters)
              .setYHatCols($(YHatCols))
              .setXCols($(XCols))
            val sp1: (Int, Double) = (ks, i.compute(dataset.toDF(), modelToUse, ks))
            val newVal = sp1 :: scoresRunsList.getOrElse(i.toString, List[(Int, Double)]())
            scoresRunsList +=(i.toString -> newVal)
          }
          case j: GoodnessOfFitNotXData => {
            // computeCost returns the within-cluster sum of squared distances. Inverting it makes
            // larger mean better: a cost of 250 gives 0.004, and a cost of 0 gives Infinity.
            val withInErorSquareSum = clusers.computeCost(data)
            val sp1: (Int, Double) = (ks, 1 / withInErorSquareSum) //inverse
            // One score per k, however many data-independent measures are given.
            sS = sp1 :: sS.filterNot(_._1 == ks)
          }
          // Measures of any other type are logged and add no score.
          case _ => logKmeansTypeform.error("Goodness of fit meassure given is unknown")
        }

    }

    //Get the best value of K
    $(goodnessOfFitMeassures).foreach {
      // The measure receives every (k, 1 / cost) pair and returns its chosen k as a Double.
      case i: GoodnessOfFitNotXData => {
        bestList = i.compute(sS) :: bestList
      }
      // Takes the k with the highest score: from (2, 0.4), (3, 0.7) and (4, 0.5) it proposes 3.
      // The lookup throws NoSuchElementException if no score was stored, for example when
      // numberOfClusters is empty.
      case j: GoodnessOfFitXData[_] => {
        inputedParams.runs += (j.toString -> scoresRunsList(j.toString).map(elem => s"${elem._1},${elem._2}").mkString(" "))
        bestList = scoresRunsList(j.toString).sortBy(_._2).reverse.head._1.toDouble :: bestList
      }
      case _ => logKmeansTypeform.error("Goodness of fit meassure given is unknown")
    }

    // The k that most measures propose, the largest among equally proposed ones. For List(3.0, 5.0,
    // 3.0) it gives 3. An empty bestList throws on head.
    val best: Int = bestList.groupBy(x => x).toList.sortBy(e => (e._2.length, e._1)).reverse.head._1.toInt

    /// Traing with best K
    inputedParams.runs += ("Best Value according to criteria : " -> s"${best} - ${sS.toMap.getOrElse(best, 0)}")
    // The score shown is 0 when no data-independent measure scored the chosen k. At WARN level
    // this info line is suppressed.
    logKmeansTypeform.info(s"Best Value according to  criteria : ${best} - ${sS.toMap.getOrElse(best, 0)}")
    // k-means starts from random centers, so this run can end with centers that differ from the
    // run that was scored.
    val bestClusters = org.apache.spark.mllib.clustering.KMeans.train(data, best, $(numIterations))

    //Save to Params
    set(stats, inputedParams)
    bestClusters.clusterCenters

  }

  /**
   * Throws if stats was never set, which is the case before the first fit.
   */
  def getStats: Stats = {
    logKmeansTypeform.warn(s"Getting the ${stats.doc} param to $stats")
    $(stats)
  }

  /**
   * Should follow fit, since it reads the stats param. It writes an object file to "<path>.stats"
   * and a text file to "<path>.stats.text", split on '&'. Old outputs are deleted first because
   * Spark fails on an existing output directory. Without a path it only logs.
   */
  def saveStats(sc: SparkContext) = {

    val prividedVal = Try($(modelLocationPath))
    val statsFile = prividedVal.getOrElse("") + ".stats"
    prividedVal match {
      case Success(value) => {
        //Stats as objectFile
        utils.deleteFile(statsFile)
        sc.parallelize(Seq($(stats)), 1).saveAsObjectFile(s"s3a://$statsFile")

        //Stats as textFile
        utils.deleteFile(statsFile + ".text")
        sc.parallelize($(stats).toString.split('&').toSeq, 1).saveAsTextFile(s"s3a://${statsFile}.text")
      }
      case Failure(e) => {
        logKmeansTypeform.info(e.getMessage + " or Value for modelLocationPath not povided ")
      }
    }

  }

  /**
   * Replaces stats with a new Stats, so every fit starts its record fresh. Optional params that
   * are unset are recorded as the exception message. The tried k values are listed in their
   * reversed stored order.
   */
  private def setParamsToStats(): this.type = {

    //Initate the structure
    set(stats, new Stats())
    val actualParam = $(stats)

    //Hyperparameters information
    actualParam.hyperparameters += ("Number of Iterations : " -> s"${$(numIterations)}")
    actualParam.hyperparameters += ("Number of clusters Tried : " -> s"${$(numberOfClusters).mkString(",")}")

    actualParam.info += ("Encode input column : " -> s"${$(XCols)}")

    val t = Try($(outlayerCol))
    val s = t match {
      case Success(f) => f
      case Failure(e) => e.getMessage
    }
    actualParam.info += ("Outlayer information column : " -> s)

    //Info workfloe
    val t1 = Try($(modelLocationPath))
    val s1 = t1 match {
      case Success(f) => f
      case Failure(e) => e.getMessage
    }
    actualParam.info += ("Model Saved to : " -> s1)

    //Update the params
    set(stats, actualParam)
  }

  /**
   * setParamsToStats must come before train, which adds to the Stats it creates. transformSchema
   * is not called here.
   */
  override def fit(dataset: Dataset[_]): KmeansTypeformModel = {

    //Fill basic stats for every model
    setParamsToStats()
    val fillParams = $(stats)

    //Main Tranining sequence
    val output = train(dataset)
    // The model gets the estimator's uid but no param values, so XCols and YHatCols must be set on
    // it before transform predicts.
    val outputedModel = new KmeansTypeformModel(uid, output)

    //Saving the found centers
    val saveFile = Try($(modelLocationPath))
    saveFile match {
      case Success(filePath) => {

        fillParams.info += ("Saving the model to : " -> filePath)

        //Save the clusters centers
        utils.deleteFile(filePath)
        val model = dataset.sqlContext.sparkContext.parallelize(Seq(outputedModel), 1)
        model.saveAsObjectFile(s"s3a://$filePath")

        //Save them in text
        utils.deleteFile(s"${filePath}.txt")
        // One line per center, each value formatted with four decimals: 0.123456 becomes "0.1235".
        model
          .flatMap(x => x.centersMatrix.map(c => (c.toArray.map(elem => "%1.4f".format(elem)).mkString(","))))
          .repartition(1)
          .saveAsTextFile(s"s3a://${filePath}.txt")

        //Save them as parquet
        utils.deleteFile(s"${filePath}.parquet")
        val schema = new StructType().add(StructField("Index", IntegerType, false))
          .add(StructField("encoding", ArrayType(DoubleType, false), false))
        val sc = dataset.sqlContext.sparkContext
        // Index is the center's position in centersMatrix, the same number predict emits as the
        // cluster id.
        val rows = outputedModel.centersMatrix.zipWithIndex.map { elem => Row(elem._2, elem._1.toArray) }.toSeq
        val values = sc.parallelize(rows)
        val allDataDataSet = dataset.sqlContext.createDataFrame(values, schema)
        allDataDataSet.write.parquet(s"s3a://${filePath}.parquet")

      }
      case Failure(e) => {
        fillParams.info += ("Saving the model to : " -> s"Not path provided")
        logKmeansTypeform.info(e.getMessage)
      }
    }

    //Dump the params
    set(stats, fillParams)
    // Logs the stats text piece by piece, splitting on ';' and then on '&', at WARN so it is not
    // suppressed.
    $(stats).toString
      .split(";")
      .foreach(p => p.split("&").foreach(logKmeansTypeform.warn(_)))

    //Return the model
    outputedModel

  }

}

/**
 * centersMatrix holds the centers that predict measures every row against, and their order defines
 * the cluster indices.
 */
class KmeansTypeformModel(override val uid: String, val centersMatrix: Array[Vector]) extends Model[KmeansTypeformModel] with KmeansParams {

  @transient lazy val logKmeansTypeformModel = Logger.getLogger(this.getClass.getName)
  logKmeansTypeformModel.setLevel(Level.WARN)

  def setStats(value: Stats): this.type = {
    logKmeansTypeformModel.warn(s"Setting the ${stats.doc} param to $stats")
    set(stats, value)
  }

  def setXCols(value: String): this.type = {
    logKmeansTypeformModel.warn(s"Setting the ${XCols.doc} param to $value")
    set(XCols, value)
  }

  /**
   * Sets the s3a path where predict writes the row count per cluster.
   */
  def setSaveClusterDist(value: String): this.type = {
    logKmeansTypeformModel.warn(s"Setting the ${saveClusterDist.doc} param to $value")
    set(saveClusterDist, value)
  }

  def setYHatCols(value: String): this.type = {
    logKmeansTypeformModel.warn(s"Setting the ${YHatCols.doc} param to $value")
    set(YHatCols, value)
  }

  override def copy(extra: ParamMap): KmeansTypeformModel = defaultCopy(extra)

  /**
   * Adds YHatCols as a non-null array of double arrays, matching the pairs predict builds. Without
   * YHatCols the schema is returned unchanged.
   */
  override def transformSchema(schema: StructType): StructType = {

    //Check properties input
    val idxProperties = schema.fieldIndex($(XCols))
    val xCol = schema.fields(idxProperties)
    if (xCol.dataType != ArrayType(DoubleType)) {
      throw new Exception(s"Input type for form_id  ${xCol.dataType} , it should be ArrayType(DoubleType)")
    }

    //Cechk output
    val t = Try($(YHatCols))
    val output = t match {
      case Success(value) => {
        schema.add(StructField($(YHatCols), new ArrayType(ArrayType(DoubleType), false)))
      }
      case Failure(e) => {
        logKmeansTypeformModel.info("Not Output column name provide " + e.getMessage)
        schema
      }
    }

    //Return
    output

  }

  /**
   * Adds YHatCols with one [flag, index] pair per center, where flag is 1.0 only for the nearest
   * center. It optionally writes cluster sizes.
   */
  private def predict(dataset: Dataset[_], u: Array[Vector]): DataFrame = {

    import dataset.sqlContext.implicits._

    //Select best clusters
    val clusters = udf((xs: scala.collection.mutable.WrappedArray[Double]) => {
      // Euclidean distance to each center. zip stops at the shorter array, so a length mismatch
      // compares only the shared leading values.
      val dist = u.map(vec => math.sqrt(vec.toArray.zip(xs).map { case (i, j) => (i - j) * (i - j) }.sum))
      val posibleClusters = dist.zipWithIndex
      // The strict < keeps the earliest center on ties. If every distance is NaN, index 0 wins
      // from the seed.
      val clust = posibleClusters.foldLeft[(Double, Int)]((Double.PositiveInfinity, 0))((cum, incoming) => {
        if (incoming._1 < cum._1) incoming else cum
      })
      // Distances (2.0, 0.5, 0.5) give [[0,0],[1,1],[0,2]], with exactly one pair flagged.
      posibleClusters.map { case (distI, i) => if (i == clust._2) Array(1.0, i.toDouble) else Array(0.0, i.toDouble) }
    })

    //Get the value only for the cluster selecte
    val xtractCluster = udf((xs: scala.collection.mutable.WrappedArray[scala.collection.mutable.WrappedArray[Double]]) => {
      // Takes the single flagged pair and returns its center index as a Double.
      val which = xs.toArray.filter(elem => elem(0) == 1.0)(0).toArray
      val output = which(1)
      output
    })

    //Apply udf functions
    val output = dataset.select(col("*"), clusters(dataset.col($(XCols))).as($(YHatCols)))

    //Save the distribution o clusters
    val t = Try($(saveClusterDist))
    // Runs only when saveClusterDist is set. It evaluates the distance udf again over the data.
    t match {
      case Success(value) => {

        //Filter reuslts
        val filePath = $(saveClusterDist)
        utils.deleteFile(filePath)
        val xtractedCol = output.select(col("*"), xtractCluster(output.col($(YHatCols))).as("clusterInd"))
        // Counts rows per cluster index, largest first. Clusters with no rows do not appear.
        val distcluster = xtractedCol.select("clusterInd").as[Double].rdd.countByValue().toList.sortBy(_._2).reverse
        val total = distcluster.map(_._2).sum.toDouble

        //Save
        dataset.sqlContext.sparkContext.parallelize(distcluster.map(elem => s"${elem._1},${elem._2},${elem._2 / total}"), 1)
          .saveAsTextFile(s"s3a://${filePath}")
      }
      case Failure(e) => {
        logKmeansTypeformModel.info("Not clusters size requested " + e.getMessage)
      }
    }

    //Return
    output
  }

  /**
   * Predicts only when YHatCols is set. Otherwise every column is returned unchanged and no
   * cluster sizes are written.
   */
  override def transform(dataset: Dataset[_]): DataFrame = {

    val t = Try($(YHatCols))
    t match {
      case Success(value) => predict(dataset, centersMatrix)
      case Failure(e) => {
        logKmeansTypeformModel.info("Not Output column name provide , assuming not predictions needed. " + e.getMessage)
        dataset.select(col("*"))
      }
    }

  }

}
