/*
 * Declares Spark ML parameters for a normalization stage: the id column, the source columns, the
 * column marking train or validation rows, and the output column; none has a default.
 */
package com.valnelin.typeform_structure.models.transformations.params

import org.apache.spark.ml.param.{Param, Params}

trait NormalizationParams extends Params{
  final val idCol = new Param[String](
    this, "idCol", "Column with the form id"
  )

  final val XCols = new Param[String](
    this, "XCols", "columns with the original encoding"
  )



  final val dataSplit = new Param[String](
    this, "dataSplit", "the column data used for validation or train"
  )

  final val YHatCols = new Param[String](
    this, "YHatCols", "column with the normalized value data"
  )

}
