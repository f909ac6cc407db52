/*
 * Declares Spark ML parameters for a kernel stage: the id, input and output columns, the kernel
 * function with its hyperparameter map, a cut-off threshold and a data location. No defaults are
 * set, so reading an unset one through Params throws.
 */
package com.valnelin.typeform_structure.models.transformations.params

import org.apache.spark.ml.param.{Param, Params}

trait KernelParams extends Params{



  final val idCol = new Param[String](
    this, "idCol", "Index of column"
  )

  final val XCols = new Param[String](
    this,
    "XCols",
    "Column with the data needed"
  )
  final val YHatCols = new Param[String](
    this,
    "YHatCols",
    "The input Column to the kernel"
  )
  final val hpKernel = new Param[Map[String,Double]](
    this,
    "hpKernel",
    "Hyper parameters needed to calculate the kernel"
  )
  /**
   * The first argument's type matches hpKernel, so that map can be passed straight in.
   */
  final val kernelFunction = new Param[(Map[String,Double],Array[Double],Array[Double],Double) => Double](
    this,
    "kernelFunction",
    "Kernel used"
  )
  final val threshold = new Param[Double](
    this,
    "threshold",
    "if a number is less than this threshold is considered cero when exp()"
  )
  final val locationOfKernelData = new Param[String](
    this,
    "locationOfKernelData",
    "Location of the data used to build the kernel"
  )





}
