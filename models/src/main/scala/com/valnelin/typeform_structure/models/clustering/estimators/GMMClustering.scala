/*
 * Fits a Gaussian mixture for each mixture count in a user-given list, on a column holding arrays
 * of doubles. Each count is scored with the configured goodness-of-fit measures, and the count
 * those measures pick most often wins. The estimator keeps one GMMModel per count in a map keyed
 * by count. It records hyperparameters and per-run details in the stats param, and writes the
 * winning model as object, text and parquet output when a model location is set.
 * GMMClusteringModel then appends to each row every component's weighted density, paired with the
 * component's index.
 */
package com.valnelin.typeform_structure.models.clustering.estimators

import java.util.Random

import com.valnelin.typeform_structure.models.utils.{Stats, utils}
import com.valnelin.typeform_structure.models.clustering.params.GMMParams
import com.valnelin.typeform_structure.models.utils.GoodnessOfFitNotXData
import com.valnelin.typeform_structure.models.utils.GoodnessOfFitXData
import org.apache.log4j.{Level, Logger}
import org.apache.spark.SparkContext
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.util.Identifiable
import org.apache.spark.ml.{Estimator, Model}
import org.apache.spark.mllib.clustering.{GaussianMixture, GaussianMixtureModel}
import org.apache.spark.mllib.linalg.{DenseMatrix, Vectors}
import org.apache.spark.mllib.stat.distribution.MultivariateGaussian
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Dataset, Row}

import scala.collection.mutable
import scala.collection.mutable.WrappedArray
import scala.util.{Failure, Success, Try}

/**
 * Mean and covariance of one component as plain arrays, so they can be written as text and
 * parquet; sig is the MLlib covariance matrix flattened in column-major order.
 */
case class GaussianParams(mu: Array[Double], sig: Array[Double])

/**
 * Index i of weight, multivariateGaussian and multivariateGaussianParams all describe the same
 * component.
 */
case class GMMModel(weight: Array[Double],
                    multivariateGaussian: Array[MultivariateGaussian],
                    multivariateGaussianParams: Array[GaussianParams])
{
  /**
   * Built at construction by prepending, so the list reads sig, mean, weights; values within a
   * component are comma-joined and components space-joined, e.g. weights 0.25 and 0.75 give
   * "weights  0.2500,0.7500".
   */
  var toTxt = List[String]()

  toTxt ::= "weights  " +  weight.map("%1.4f".format(_)).mkString(",")
  toTxt ::= "mean  " + multivariateGaussianParams.map( p => p.mu.map("%1.4f".format(_)).mkString(",")).mkString(" ")
  toTxt ::= "sig  " + multivariateGaussianParams.map( p => p.sig.map("%1.4f".format(_)).mkString(",")).mkString(" ")
}

/**
 * Same three parallel arrays as GMMModel, without the text lines.
 */
case class GMMMixtures(weight: Array[Double],
                       multivariateGaussian: Array[MultivariateGaussian],
                       multivariateGaussianParams: Array[GaussianParams])

class GMMClustering(override val uid: String)
  extends Estimator[GMMClusteringModel] with GMMParams {

  /**
   * Transient and lazy, so the logger is not serialized with the estimator and is created on first
   * use.
   */
  @transient lazy val logGMMClustering = Logger.getLogger(getClass.getName)
  logGMMClustering.setLevel(Level.WARN)

  /**
   * Auxiliary constructor giving a random uid prefixed with "GMM".
   */
  def this() = this(Identifiable.randomUID("GMM"))

  override def copy(extra: ParamMap): Estimator[GMMClusteringModel] = defaultCopy(extra)

  /** @group setParam **/
  def setNumIterations(value: Int) : this.type = {
    logGMMClustering.warn(s"Setting the ${numIterations.doc} param to $numIterations")

    set(numIterations, value)
  }

  def setTolerance(value: Double) : this.type = {
    logGMMClustering.warn(s"Setting the ${tolerance.doc} param to ${tolerance.toString()}")

    set(tolerance, value)
  }

  /**
   * Parses a comma-separated list, e.g. "2,3,5" gives List(2, 3, 5); a token such as " 3" or "a"
   * makes toInt throw before the param is set.
   */
  def setNumberOfMixtureComponents(value: String) : this.type = {
    val valueList = value.split(",").map(_.toInt).toList
    logGMMClustering.warn(s"Setting the ${numberOfMixtureComponents.doc} param to $value")

    set(numberOfMixtureComponents, valueList)
  }

  def setXCols(value: String) : this.type = {
    logGMMClustering.warn(s"Setting the $XCols.doc} param to $value")

    set(XCols, value)
  }

  def setYHatCols(value: String) : this.type = {
    logGMMClustering.warn(s"Setting the $YHatCols.doc} param to $value")

    set(YHatCols, value)
  }

  def setModelLocationPath(value: String) : this.type = {
    logGMMClustering.warn(s"Setting the ${modelLocationPath.doc} param to $value")

    set(modelLocationPath, value)
  }

  def setGoodnessOfFitMeassures(value: List[com.valnelin.typeform_structure.models.utils.GoodnessOfFit]) : this.type = {
    set(goodnessOfFitMeassures, value)
  }

  /**
   * Replaces stats with a fresh Stats, so a second fit starts from empty maps. The model path is
   * read inside Try because $() throws on an unset param without default, and then the exception
   * message is stored instead.
   */
  private def setParamsToStats() : this.type = {
    set(stats, new Stats())

    val actualParam = $(stats)

    actualParam.hyperparameters += "Number of Iterations : " ->  $(numIterations).toString
    actualParam.hyperparameters += "Number of Mixtures Tried : " -> $(numberOfMixtureComponents).mkString(",")

    actualParam.info += "Encode input column : " -> $(XCols)

    actualParam.info += "Model Saved to : " ->
      {
        val t = Try($(modelLocationPath))
        t match {
          case  Success(f) => f
          case Failure(e) => e.getMessage
        }}

    set(stats, actualParam)
  }

  /**
   * After fit this holds the hyperparameters plus the run entries added during fitting.
   */
  def getStats() = {
   $(stats)
  }

  // the input column must hold an array of doubles
  override def transformSchema(schema: StructType): StructType = {
    // fieldIndex throws if the column is absent; only ArrayType(DoubleType) with nullable elements
    // passes, so an array declared with non-null elements is rejected.
    val idxProperties = schema.fieldIndex($(XCols))
    val xCol = schema.fields(idxProperties)

    xCol.dataType match {
      case t if t == ArrayType(DoubleType) =>  schema
      case _  => throw new Exception(s"Input type for form_id  ${xCol.dataType} , it should be Array(doubleType)")
    }
  }

  /**
   * Writes stats as an object file at "<path>.stats" and as text at "<path>.stats.text", one line
   * per '&'-separated piece; earlier outputs are deleted first because Spark will not write into
   * an existing directory. Without a path it only logs.
   */
  def saveStats(sc : SparkContext) = {

    val prividedVal =
      Try($(modelLocationPath))

    val statsFile = prividedVal.getOrElse("") + ".stats"

    prividedVal match {
      case Success(s) =>
        utils.deleteFile(statsFile)
        sc.parallelize(Seq($(stats)), 1).saveAsObjectFile(s"s3a://$statsFile")

        utils.deleteFile(statsFile + ".text")
        sc.parallelize($(stats).toString.split('&'), 1).saveAsTextFile(s"s3a://$statsFile.text")
      case Failure(e) =>
        logGMMClustering.info(s"${e.getMessage} or Value for modelLocationPath not povided ")
    }
  }

  override def fit(dataset: Dataset[_]): GMMClusteringModel = {
    import dataset.sqlContext.implicits._

    // ****************************************************************************
    // 1 We record the hyperparameters in the stats
    // ****************************************************************************
    setParamsToStats()
    // The same Stats instance; run details added to it below end up in stats when it is set back
    // after the loop.
    val inputedParams = $(stats)

    // ****************************************************************************
    // 2 We start the Fit Staff
    // ****************************************************************************

    val gaussians = scala.collection.mutable.Map[Int, GMMModel]()
    val rnd = new Random()

    // bestList gets one chosen count per measure, sS holds (count, log-likelihood) pairs, and
    // scoresRunsList holds (count, score) pairs per data-dependent measure name.
    var bestList = List[Double]()
    var sS = List[(Int, Double)]()
    var scoresRunsList = mutable.Map[String,List[(Int,Double)]]()

    // The column must decode as Array[Double]; this RDD feeds sampling, fitting and the
    // log-likelihood scoring.
    val dataX = dataset.select($(XCols)).as[Array[Double]].rdd

    // try all mixturiesCounts provided by the user
   $(numberOfMixtureComponents).foreach(k => {

     logGMMClustering.info(s"Trying $k number of mixtures")

      // initialize spark gmm object per specs (Based on MLLib)
      val gmm = new GaussianMixture()
        .setK(k)
        .setSeed(1L)

      gmm.setMaxIterations($(numIterations))
      logGMMClustering.info(s"Max number of iterations ${gmm.getMaxIterations}")

      gmm.setConvergenceTol($(tolerance))
      logGMMClustering.info(s"Convergence Tolerance ${gmm.getConvergenceTol}")

     // k rows drawn with no seed, so initial centres, and therefore the fitted model, can differ
     // between runs even though setSeed(1L) fixes MLlib's own randomness.
     val initialGaussianCenters = dataX.takeSample(withReplacement = false, k)

     // Each sampled row becomes a component mean with identity covariance, with equal weights 1/k
     // (k = 4 gives 0.25 each); a dataset with fewer than k rows yields fewer than k components,
     // which the run does not accept.
     val init = initialGaussianCenters
       .map( elem => new MultivariateGaussian(Vectors.dense(elem), DenseMatrix.eye(elem.length)))

      // set new initial model
      gmm.setInitialModel(new GaussianMixtureModel(Array.fill(k)(1.0/k), init))

     // Keyed by a fixed string, so each count replaces the previous entry and stats keep the
     // initial means of the last count tried.
     inputedParams.runs += "Initial points for Gaussian Model"  ->  {
       gmm.getInitialModel.get.gaussians.zipWithIndex.map(g => s"${g._2} : ${g._1.mu.toArray.mkString(",")}").mkString(sys.props("line.separator"))
     }

     logGMMClustering.info("Initial Gaussians mean : " + sys.props("line.separator") + " " + gmm.getInitialModel.get.gaussians.zipWithIndex.map(g => s"${g._2} : ${g._1.mu.toArray.mkString(",")}").mkString(sys.props("line.separator")) )

      // build model
      val fitted = gmm.run(dataX.map(elem => Vectors.dense(elem)))

      // save the gaussian information
      val dist = fitted.gaussians
      val weights = fitted.weights

      // A count listed twice is fitted again and replaces the earlier model.
      gaussians +=
        (k -> GMMModel(weights, dist, dist.map(g => GaussianParams(g.mu.toArray, g.sigma.toArray))))

      // ****************************************************************************
      // 2.1 If the gof are dependent on the data (x) then use all mixtures counts as well
      // ****************************************************************************
      $(goodnessOfFitMeassures).foreach( totalScoreX =>
        totalScoreX  match {
          // A throwaway model for this count lets the measure transform the data; scores are
          // prepended, so each list runs in reverse order of the counts tried.
          case gofX: GoodnessOfFitXData[GMMClusteringModel] =>
            val modelToUse = new GMMClusteringModel(uid, gaussians(k))
              .setYHatCols($(YHatCols))
              .setXCols($(XCols))
            scoresRunsList +=  gofX.toString -> {
              ( (k,gofX.compute(dataset.toDF(),modelToUse,k) ) :: scoresRunsList.getOrElse(gofX.toString,List[(Int,Double)]()))
            }
          // The log-likelihood of the data under the fitted mixture, larger for a tighter fit; one
          // score per count, however many data-independent measures are given.
          case gofNX: GoodnessOfFitNotXData =>
            // Sums, over rows, the log of the weighted density mix: one row with weights 0.5 and
            // 0.5 and densities 0.2 and 0.4 adds log(0.3) ≈ -1.204. filterNot keeps a single entry
            // per count.
            sS = (k, dataX.map(x => math.log(weights.zip(dist).map(g => g._1 * g._2.pdf(Vectors.dense(x))).sum)).sum()) ::
              sS.filterNot(_._1 == k)
          // Measures of other types are logged and ignored, here and in the scoring pass below.
          case _ => logGMMClustering.error("Goodness of fit meassure given is unknown")
        }
      )// goodnessOfFitMeassures
    } // for Different mixtures
    )

    // ****************************************************************************
    // 2.2 If the gof are NOT dependent on the data (x) then score them here with
    // the accumulate values
    // ****************************************************************************
    $(goodnessOfFitMeassures).foreach( totalScoreX =>
      totalScoreX match {
        // The measure chooses from the accumulated (count, log-likelihood) pairs, and its result
        // is treated as a count.
        case gofNX: GoodnessOfFitNotXData => bestList ::= gofNX.compute(sS)
        case gofX: GoodnessOfFitXData[_] => {
          // Stored as space-separated "count,score" pairs.
          inputedParams.runs += gofX.toString -> {
            scoresRunsList(gofX.toString).map( elem => s"${elem._1},${elem._2}").mkString(" ")
          }
          // Takes the count with the highest score; the sort is stable and the list runs newest
          // first, so on a tie (counts 2 then 3, equal scores) the count tried first, 2, wins.
          val i = scoresRunsList(gofX.toString).sortBy(_._2).reverse.head._1
          bestList ::= i.toDouble
        }
        case _ => logGMMClustering.error("Goodness of fit meassure given is unknown")
      }
    )

    // ****************************************************************************
    // 3 Each goodness of fit picked its best mixture count (max value); take the
    // count picked most often, the largest among equally picked ones
    // ****************************************************************************
    val best = bestList
      .groupBy(identity)
      .toList
      .sortBy(e => (e._2.length, e._1))
      .reverse
      .head
      ._1
      .toInt

    // best model
    val bestModel = new GMMClusteringModel(uid, gaussian_model=gaussians(best))

    // Puts back the Stats instance that now carries the run details.
    set(stats, inputedParams)

    // Saving happens only when a model location is set; otherwise the reason is logged at warn.
    val saveFile = Try ($(modelLocationPath))

    saveFile match {
      case Success(filePath) => {
        // Each output is deleted before writing, since Spark refuses to write into an existing
        // directory.
        utils.deleteFile(filePath)
        val model = dataset.sqlContext.sparkContext.parallelize(Seq(bestModel), 1)

        model.saveAsObjectFile(s"s3a://$filePath")

        utils.deleteFile(s"$filePath.txt")
        // Text copy of the toTxt lines, in sig, mean, weights order.
        model.flatMap(_.gaussian_model.toTxt).repartition(1).saveAsTextFile(s"s3a://$filePath.txt")
        utils.deleteFile(s"$filePath.parquet")

        // One row per component: its index, mean, flattened covariance and mixture weight, in the
        // schema's field order.
        val matrixToArray = for (indx <- bestModel.gaussian_model.multivariateGaussianParams.indices) yield {
          val elem = bestModel.gaussian_model.multivariateGaussianParams(indx)
          Row(indx, elem.mu, elem.sig, bestModel.gaussian_model.weight(indx))
        }

        val schema = new StructType()
          .add(StructField("Index", IntegerType, false))
          .add(StructField("mu", ArrayType(DoubleType, false), false))
          .add(StructField("sigma", ArrayType(DoubleType, false), false))
          .add(StructField("group_prob", DoubleType, false))

        val sc = dataset.sqlContext.sparkContext
        val allDataDataSet =
          dataset
            .sqlContext
            .createDataFrame(
              sc.parallelize(matrixToArray.toArray[Row]),
              schema
            )

        allDataDataSet.write.parquet(s"s3a://$filePath.parquet")
      }
      case Failure(e) => logGMMClustering.warn(e.getMessage)
    }

    // Each piece is logged at warn so it shows under the WARN level set on this logger.
    $(stats).toString.split(";").foreach( p =>
      p.split("&").foreach( logGMMClustering.warn(_))
    )

    // Only uid and the mixture reach the returned model, so callers must set XCols and YHatCols on
    // it before transform.
    bestModel
  }

}

/**
 * Applies one fitted GMMModel to new rows; XCols names the input and YHatCols the output column.
 */
class GMMClusteringModel(override val uid: String, val gaussian_model: GMMModel)
  extends Model[GMMClusteringModel] with GMMParams {

  /**
   * Not serialized with the model and created on first use.
   */
  @transient lazy val logGMMClusteringModel = Logger.getLogger(getClass.getName)
  logGMMClusteringModel.setLevel(Level.WARN)

  def setStats(value: Stats) : this.type = {
    logGMMClusteringModel.warn(s"Setting the ${stats.doc} param to ${value}")

    set(stats, value)
    }

  def setXCols(value: String) : this.type = {
    logGMMClusteringModel.warn(s"Setting the ${XCols.doc} param to ${value}")

    set(XCols, value)
  }

  def setYHatCols(value: String) : this.type = {
    logGMMClusteringModel.warn(s"Setting the ${YHatCols.doc} param to ${value}")

    set(YHatCols, value)
  }

  override def copy(extra: ParamMap): GMMClusteringModel = defaultCopy(extra)

  // checks that the input column is an array of doubles
  override def transformSchema(schema: StructType): StructType = {
    // fieldIndex throws for an absent column; the output column is added only when YHatCols is
    // set, matching what transform does.
    val idxProperties = schema.fieldIndex($(XCols))
    val xCol = schema.fields(idxProperties)

    xCol.dataType match {
      case t if t == ArrayType(DoubleType) =>
        Try ($(YHatCols)) match {
          case Success(e) => schema.add(StructField($(YHatCols), ArrayType(ArrayType(DoubleType), false)))
          case Failure(e) => logGMMClusteringModel.info(s"Not Output column name provide ${e.getMessage}")
            schema
        }
      case _ => throw new Exception(s"Input type for form_id  ${xCol.dataType} , it should be ArrayType(DoubleType)")
    }
  }

  private def predict(dataset: Dataset[_], u: GMMModel) = {

    // UDF giving, for each mixture, its weighted density and the mixture index
    val prob = udf { (xs: WrappedArray[Double]) =>
      // probability from each mixture
      val kdist =
        // Density of the row under each component, in component order.
        u
          .multivariateGaussian
          .map(prob => prob.pdf(Vectors.dense(xs.toArray)))

      // the K probabilities associated with the K mixtures we combine them with the weights
      // that we found (fitting the gmm step) creating a mesure of likelihood based on the distance
      // from each center.
      val normalizationConstant = u.weight.zip(kdist).map(elem => elem._1 * elem._2).sum

      // When every weighted density is zero, e.g. a row far from all components, each pair becomes
      // [0.0, index]. Otherwise the pairs hold w_j·pdf_j(x) itself, not divided by the sum.
      // Weights 0.5 and 0.5 with densities 0.2 and 0.4 give [[0.1, 0.0], [0.2, 1.0]].
      if(normalizationConstant == 0)
        Array.fill(u.weight.length)(0.0).zipWithIndex.map{ elem =>
        val cluster = elem._2
        val probability = elem._1
        Array(probability, cluster.toDouble)
      }
      else
        u.weight.zip(kdist).map(elem => elem._1 * elem._2).zipWithIndex.map{ elem =>
          val cluster = elem._2
          val probability = elem._1
          Array(probability, cluster.toDouble)
        }
    }

    // Keeps every input column and appends the pairs under the YHatCols name.
    val input = dataset.col($(XCols))
    dataset.select(col("*"), prob(input).as($(YHatCols)))
  }

  /**
   * With YHatCols unset, the rows come back with their columns unchanged and no prediction.
   */
  override def transform(dataset: Dataset[_]): DataFrame = {
    Try($(YHatCols)) match {
      case Success(p) => predict(dataset =dataset,  u=gaussian_model)
      case Failure(e) =>
        logGMMClusteringModel.info(s"Not Output column name provide , assuming not predictions needed. ${e.getMessage}")
        dataset.select(col("*"))
    }
  }
}
