/*
 * Declares the Spark ML parameters a k-means estimator mixes in. It follows the Gaussian mixture
 * set, but has candidate cluster counts, an outlayer-flag column and a path for cluster
 * frequencies, and has no tolerance. No defaults are set.
 */
package com.valnelin.typeform_structure.models.clustering.params

import com.valnelin.typeform_structure.models.utils.{GoodnessOfFit, Stats}
import org.apache.spark.ml.param.{Param, Params}

trait KmeansParams extends Params {

  final val goodnessOfFitMeassures: Param[List[GoodnessOfFit]] = new Param(this, "goodnessOfFitMeassures", "A series of Goodness of fit to be used on training to select the best model.")
  final val numIterations: Param[Int] = new Param(this, "numIterations", "Maximum number of iterations")
  final val numberOfClusters: Param[List[Int]] = new Param(this, "numberOfClusters", "Number of cluster we would like to try")
  /**
   * Registered as notOutlayerCol, not outlayerCol, so lookups by name such as getParam must use
   * that string.
   */
  final val outlayerCol: Param[String] = new Param(this, "notOutlayerCol", "Name of the column with information describing whether a point is and outlayer or not.")
  /**
   * The registered names here are XCol and YHatCol, singular, unlike the field names and the GMM
   * set.
   */
  final val XCols: Param[String] = new Param(this, "XCol", "Name of the column used for input to the Model")
  final val YHatCols: Param[String] = new Param(this, "YHatCol", "Name of the column used with the output  of the Model")
  final val modelLocationPath: Param[String] = new Param(this, "modelLocationPath", "Location where to stored the trained mode")
  final val saveClusterDist: Param[String] = new Param(this, "clusterDistributionPath", "Location where to stored the clsuter frequencies when the model is used")
  final val stats: Param[Stats] = new Param(this, "stats", "Object with the train model stats")

}
