/*
 * Declares Spark ML parameters for outlier detection: a probability threshold, the input and
 * output columns, and both a Stats object and a file location for stats. None has a default, so
 * each must be set before it is read.
 */
package com.valnelin.typeform_structure.models.transformations.params

import com.valnelin.typeform_structure.models.utils.Stats
import org.apache.spark.ml.param.{Param, Params}

trait OutLayersParams extends Params{

  final val threshold = new Param[Double](
    this, "threshold", "Threshold for a record to be copnsidered a outlayer , keep in mind that probabilities in hig diemnsions are very lowww"
  )

  final val XCols = new Param[String](
    this, "XCols", "columns with the original encoding"
  )

  final val YHatCols = new Param[String](
    this, "YHatCols", "column with the normalized value data"
  )

  final val stats = new Param[Stats](
    this, "stats", "Object with stats for the Outlayer detection."
  )

  final val statsFileLocation = new Param[String](
    this, "statsFileLocation", "Location of the stats file."
  )

}
