/*
 * Declares the Spark ML parameters a latent-space model mixes in: input and output column names,
 * candidate counts with fit measures used to choose among them, a minimum explained variance,
 * storage paths and a stats holder. None has a default, so reading one with $() before it is set
 * throws.
 */
package com.valnelin.typeform_structure.models.latent_space.params

import com.valnelin.typeform_structure.models.utils.{GoodnessOfFit, Stats}
import org.apache.spark.ml.param.{Param, Params}

trait PCAParams extends Params {

  final val goodnessOfFitMeassures = new Param[List[GoodnessOfFit]](this, "goodnessOfFitMeassures", "A series of Goodness of fit to be used on training to select the best model.")
  final val numberOfClusters = new Param[List[Int]](this, "numberOfClusters", "Number of cluster we would like to try")
  final val minVarExplained = new Param[Double](this, "minVarExplained", "Minimum amount of variability that we would like our model to explain")
  final val XCols = new Param[String](this, "XCol", "Name of the column used for input to the Model")
  final val YHatCols = new Param[String](this, "YHatCol", "Name of the column used with the output  of the Model")

  final val modelLocationPath = new Param[String](this, "modelLocationPath", "Location where to stored the trained model")
  /**
   * Holds only a path string; the statistics themselves sit in the stats param.
   */
  final val statsLocation = new Param[String](this, "statsLocation", "Location where to stored important statst produced during model training")
  final val stats = new Param[Stats](this, "stats", "Object with the train model stats")
}
