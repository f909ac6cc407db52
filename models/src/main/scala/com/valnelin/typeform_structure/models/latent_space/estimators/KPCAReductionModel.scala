package com.valnelin.typeform_structure.models.latent_space.estimators

import com.valnelin.typeform_structure.models.latent_space.params.{KPCAParams}
import com.valnelin.typeform_structure.models.utils.Stats
import org.apache.log4j.{Level, Logger}
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.Model
import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.{DataFrame, Dataset}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{ArrayType, DoubleType, StructField, StructType}

import scala.collection.mutable

class KPCAReductionModel(override val uid: String,
                         val reductionMatrix: org.apache.spark.mllib.linalg.Matrix)
  extends Model[KPCAReductionModel] with KPCAParams {
  @transient lazy val logKPCAReductionModel = Logger.getLogger(this.getClass.getName)
  logKPCAReductionModel.setLevel(Level.WARN)
  /*
Class used to reduce the dimensionality of the input colum usgin a KernelPCA algorithm, prediction phase.
This class can be seen as the Transformer produced after the fitting phase of KrnelPCA

@param uid The id of the :py:class:`KPCAReductionModel`.
@param reductionMatrix The matrix used to project a record into the latent space. Is built by selecting the
top principal Components
*/

  def setStats(value: Stats): this.type = {
    logKPCAReductionModel.warn("Setting the " + stats.doc + " param to " + stats)
    set(stats, value)
  }

  /*
Set the :py:attr:`stats` param.

@param value The :py:class:`Stats` to store.

@group setParam
*/

  def setXCols(value: String): this.type = {
    logKPCAReductionModel.warn("Setting the " + XCols.doc + " param to " + value)
    set(XCols, value)
  }

  /*
Set the :py:attr:`XCol` which contains the name of the questions column, prediction phase. Contains only one question.

@param value Nama of the column.

@group setParam
*/

  def setYHatCols(value: String): this.type = {
    logKPCAReductionModel.warn("Setting the " + YHatCols.doc + " param to " + value)
    set(YHatCols, value)
  }

  /*
Set the :py:attr:`YHatCol` which contains the name of the columns where the reduced dimension question
representation. Is an Array of Double

@param value Name of the question reduction columns.

@group setParam
*/

  def setKernelPoints(value: Broadcast[Array[Array[Double]]]): this.type = {
    // Reading value(0) throws on an empty point array before set runs, so the param is left
    // unchanged.
    logKPCAReductionModel.warn("Setting the " + kernelPoints.doc + " param to Array of diemnsions " + value.value.length.toString +":" + value.value(0).length.toString)
    set(kernelPoints, value)
  }

  /*
Set the :py:attr:`kernelPoints` which contains the points the input vector is compared to with the kernel function.

@param value Broadcast array of points.

@group setParam
*/

  def setKernelFunction(value: (Map[String, Double], Array[Double], Array[Double], Double) => Double): this.type = {
    logKPCAReductionModel.warn("Setting the " + kernelFunction.doc)
    set(kernelFunction, value)
  }

  /*
Set the :py:attr:`kernelFunction` which contains the function to be used to calculate the Kernel

@param value The kernel function

@group setParam
*/

  def setThreshold(value: Double): this.type = {
    logKPCAReductionModel.warn("Setting the " + threshold.doc + " param to " + threshold.toString)
    set(threshold, value)
  }

  /*
Set the :py:attr:`threshold` which is passed to the kernel function.

@param value The threshold

@group setParam
*/

  def setHpGaussianKernel(value: String): this.type = {
    logKPCAReductionModel.warn("Setting the " + hpGaussianKernel.doc + " param to " + hpGaussianKernel.toString)
    // The input must look like "a:1.0,b:2.5", which gives Map(a -> 1.0, b -> 2.5). A pair without
    // ':' throws an index error, and a non-numeric value throws NumberFormatException. If a name
    // is repeated, the later value wins in toMap.
    val actHpValues: Map[String, Double] = value.split(",").map { dupla =>
      val values = dupla.split(":")
      (values(0), values(1).toDouble)
    }.toMap

    set(hpGaussianKernel, actHpValues)
  }

  /*
Set the :py:attr:`hpGaussianKernel` which contains the value of the hyper-parameters passed to the
kernel function. The input is a comma separated list of name:value pairs.

@param value Value of the Hyper-parameters

@group setParam
*/

  override def copy(extra: ParamMap): KPCAReductionModel = defaultCopy(extra)

  /*
Creates a copy of this instance with the same UID and some extra params. See defaultCopy().

@param extra Extra params to be copied.
@return The copy of the current :py:class:`KPCAReductionModel`
*/

  override def transformSchema(schema: StructType): StructType = {
    // fieldIndex throws IllegalArgumentException when the XCols column is absent.
    val idxProperties = schema.fieldIndex($(XCols))
    val xCol = schema.fields(idxProperties)

    // This is an exact type match. ArrayType(DoubleType) means containsNull = true, so an array
    // column declared with non-nullable elements is rejected too.
    if (xCol.dataType == ArrayType(DoubleType)) {
      schema.add(StructField($(YHatCols), ArrayType(DoubleType, containsNull = false)))
    }
    else throw new Exception(s"Input type for form_id  ${xCol.dataType} , " +
      s"it should be ArrayType(DoubleType)")
  }

  /*
Function used to check the input Schema. If passes the check adds the YHatCols column.
A column with the reduced dimensionality of the embedding

@param schema The Schema of the Transformed Dataset

@throws Exception if the type of XCols is different form ArrayType(DoubleType))
*/

  override def transform(dataset: Dataset[_]): DataFrame = {
    predict(dataset, this.reductionMatrix)
  }

  /*
Function that transform the input Dataset by reducing the dimensionality of the input embedding

@param dataset The input Dataset
@return The Transformed Dataset.
*/

  private def predict(dataset: Dataset[_], u: org.apache.spark.mllib.linalg.Matrix): DataFrame = {
    // All params are read on the driver when transform runs and are captured in the UDF closure.
    // The kernel points go through the broadcast handle, while u is serialized with the closure
    // itself.
    def latentSpaceScore(hp: Map[String, Double],
                         f: (Map[String, Double], Array[Double], Array[Double], Double) => Double,
                         t: Double,
                         originPoints: Broadcast[Array[Array[Double]]]
                        ): UserDefinedFunction = udf { (xs: mutable.WrappedArray[Double]) =>
      // Each input row is scored against every kernel point, so this array's length equals the
      // number of kernel points. The kernel point is passed second and the row third. Example: 100
      // kernel points with a 100x5 reductionMatrix produce a 5-value output, because the transpose
      // (5x100) multiplies the length-100 vector. A row count of u that differs from the point
      // count makes the multiply fail.
      val kernelizedPoint: Array[Double] = originPoints.value
        .map(pointOrigin => f(hp, pointOrigin, xs.toArray, t))
      (u.transpose multiply Vectors.dense(kernelizedPoint)).toArray
    }

    /*
  Calculate the projection of the input vector in the latent space. In The kernel space this correspond to the
  linear combination of the value of the kernel function of the input vector and all the other points we used to
  fit the kernel PCA.

  @param hp Map with the values of the hyper-parameters used to compute the kernel function.
  @param f The kernel used to project the points in a higher dimensional space. It depends on two vectors and on
  the hyperparameters.
  @param t The threshold passed to the kernel function.
  @param originPoints The points that we used to compute the Kernel PCA.
   */

    dataset.select(col("*"),
      latentSpaceScore($(hpGaussianKernel),
        $(kernelFunction),
        $(threshold),
        $(kernelPoints))
        .apply(dataset.col($(XCols))).as($(YHatCols)))
  }

  /*
Function used to apply to the reduction of the input embedding. Is a wrapper over latentSpaceScore.

@param dataset Input Dataset.
@param u projection matrix usded to pass from KernelSpace to the latent space.
@return The Transformed DataSet.
*/
}
