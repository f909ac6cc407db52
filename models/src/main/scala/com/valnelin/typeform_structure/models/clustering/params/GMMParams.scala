/*
 * Declares the Spark ML parameters a Gaussian mixture estimator mixes in: goodness-of-fit measures
 * and component counts for choosing among models, iteration and tolerance limits, input and output
 * column names, a model save path and a training stats object. No defaults are set here.
 */
package com.valnelin.typeform_structure.models.clustering.params

import com.valnelin.typeform_structure.models.utils.{GoodnessOfFit, Stats}
import org.apache.spark.ml.param.{Param, Params}

trait GMMParams extends Params {

  final val goodnessOfFitMeassures: Param[List[GoodnessOfFit]] = new Param(this, "goodnessOfFitMeassures", "A series of Goodness of fit to be used on training to select the best model.")
  final val tolerance: Param[Double] = new Param(this, "tolerance", "Tolerance of the GMM algorithm")
  final val numIterations: Param[Int] = new Param(this, "numIterations", "Maximum number of iterations")
  /**
   * A list holding one value per mixture size to try, not a single count.
   */
  final val numberOfMixtureComponents: Param[List[Int]] = new Param(this, "numberOfMixtureComponents", "Number of cluster we would like to try")
  final val XCols: Param[String] = new Param(this, "XCols", "Name of the column used for input to the Model")
  final val YHatCols: Param[String] = new Param(this, "YHatCols", "Name of the column used with the output  of the Model")
  final val modelLocationPath: Param[String] = new Param(this, "modelLocationPath", "Location where to stored the trained mode")
  final val stats: Param[Stats] = new Param(this, "stats", "Object with the train model stats")

}
