/*
 * Declares two Spark ML parameter sets, one for finding an elbo and one for scoring clusters
 * against templates. Neither sets defaults, so each value must be set before it is read.
 */
package com.valnelin.typeform_structure.models.utils

import org.apache.spark.ml.param.{Param, Params}

trait ElboParams extends Params{
  final val function = new Param[(Double, Double, Double) => Double](
    this, "function", "Function to be used for the calculation of th elbo"
  )
  final val minExplainVariance = new Param[Double](
    this, "minExplainVariance", "Minimum value from which to check where the elbo occurs."
  )
}

trait TemplatesBasedParams extends Params{
  final val alpha = new Param[Double](
    this, "alpha", "Constant to be used as a importance from having many templates in a cluster or having many clusters without templates"
  )
  final val threshold = new Param[Double](
    this, "threshold", "Minimum probability of a template of being in cluster. For Soft clustering methods the likelihood for that cluster , for hard clustering methods will just pick the cluster that belongs to."
  )
  /**
   * The registered name is "IdCol", not "idCol", so name-based lookups such as getParam must use
   * that spelling.
   */
  final val idCol = new Param[String](
    this, "IdCol", "Id to be used to merge with original data"
  )

  /**
   * Registered names here contain spaces, so lookups by name must match them exactly.
   */
  final val templateName = new Param[String](
    this, "Template Name", "String identifier of the template"
  )

  final val aliasTemplateName = new Param[String](
    this, "Template Aliases", "String of the alias of the templ;ate , is use to regroup templates according to a short name."
  )

  final val XCols = new Param[String](
    this, "XCols", "Input data to the Model"
  )

  final val YHatCols = new Param[String](
    this, "YHatCols", "Output model Estimate"
  )

}
