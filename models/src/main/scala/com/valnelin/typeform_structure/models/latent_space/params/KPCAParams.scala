/*
 * Declares the Spark ML parameters a latent-space model mixes in: input and output column names,
 * candidate dimension counts with fit measures to choose among them, a minimum explained variance,
 * a storage path, a stats holder and the kernel setup of reference points, kernel function,
 * hyperparameter map and threshold. None has a default, so reading one with $() before it is set
 * throws.
 */
package com.valnelin.typeform_structure.models.latent_space.params

import com.valnelin.typeform_structure.models.utils.{GoodnessOfFit, Stats}
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.ml.param.{Param, Params}

trait KPCAParams extends Params {

  final val goodnessOfFitMeassures = new Param[List[GoodnessOfFit]](this, "goodnessOfFitMeassures", "A series of Goodness of fit to be used on training to select the best model.")
  final val numberOfDimensions = new Param[List[Int]](this, "numberOfClusters", "Number of cluster we would like to try")
  final val minVarExplained = new Param[Double](this, "minVarExplained", "Minimum amount of variability that we would like our model to explain")
  final val XCols = new Param[String](this, "XCol", "Name of the column used for input to the Model")
  final val YHatCols = new Param[String](this, "YHatCol", "Name of the column used with the output  of the Model")

  /**
   * Broadcast so each executor reads one shared copy of the points instead of shipping them inside
   * every task closure.
   */
  final val kernelPoints = new Param[Broadcast[Array[(Array[Double])]]](this, "kernelPoints", "Points to calculate the kernel against")
  /**
   * The function takes the hyperparameter map, two points and a Double, and returns one Double.
   */
  final val kernelFunction = new Param[(Map[String, Double], Array[Double], Array[Double], Double) => Double](this, "kernelFunction", "Kernel used")
  final val hpGaussianKernel = new Param[Map[String, Double]](this, "hpGaussianKernel", "Hyper parameters needed to calculate the kernel")
  final val threshold = new Param[Double](this, "threshold", "if a number is less than this threshold is considered cero when exp()")
  final val modelLocationPath = new Param[String](this, "modelLocationPath", "Location where to stored the trained model")
  final val stats = new Param[Stats](this, "stats", "Object with the train model stats")

}
