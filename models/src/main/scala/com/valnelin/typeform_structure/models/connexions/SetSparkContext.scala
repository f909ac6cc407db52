/*
 * Builds a SparkSession for each instance. It takes local settings from the config when the
 * machine's hostname contains local, and otherwise takes whatever session the launcher provides.
 * The constructor then lowers root logging to WARN. If a local credentials file exists, it loads
 * S3 credentials into the Hadoop configuration. Last, it lists the project's classes for Kryo. All
 * of this runs in the constructor, in that order, so the session exists before credentials are set
 * on it.
 */
package com.valnelin.typeform_structure.models.connexions

import java.io.File

import com.valnelin.typeform_structure.encoding.configfactory._
import com.valnelin.typeform_structure.encoding.transformations._
import com.valnelin.typeform_structure.models.clustering.estimators._
import com.valnelin.typeform_structure.models.clustering.params.{GMMParams, KmeansParams}
import com.valnelin.typeform_structure.models.latent_space.estimators.{KPCAReduction, KPCAReductionModel, PCAReduction, PCAReductionModel}
import com.valnelin.typeform_structure.models.transformations.params.{KernelParams, NormalizationParams, OutLayersParams}
import com.valnelin.typeform_structure.models.transformations.{Kernels, Normalizer, OutLayers}
import com.valnelin.typeform_structure.models.utils._

import scala.sys.process._
import com.typesafe.config.{Config, ConfigFactory}
import org.apache.log4j.{Level, Logger}
import org.apache.spark.SparkConf
import org.apache.spark.sql.SparkSession
import com.valnelin.typeform_structure.models.latent_space.params.KPCAParams
import com.valnelin.typeform_structure.models.latent_space.params.PCAParams

class SetSparkContext(config: Config) {

  /**
   * Runs the hostname shell command; !! returns its output, trailing newline included, and throws
   * if the command exits non-zero.
   */
  private val whereAreWerunning = s"hostname".!!

  val sqlContext: SparkSession = if (whereAreWerunning.contains("local")) {
    // Expects a spark-context.local object holding master, executorMemory, appname, driverMemory
    // and spark_files_overwrite.
    val confSpark = config.getConfig("spark-context").getObject("local")

    // render gives the HOCON form, so a string value comes back quoted; "4g" with quotes becomes
    // 4g after the replace.
    val master = confSpark.get("master").render.replace("\"", "")
    val executorMemory = confSpark.get("executorMemory").render.replace("\"", "")
    val appname = confSpark.get("appname").render.replace("\"", "")
    val driverMemory = confSpark.get("driverMemory").render.replace("\"", "")
    val spark_files_overwrite = confSpark.get("spark_files_overwrite").render.replace("\"", "")
    // Kryo serialization is set only on this local path; the other branch keeps whatever
    // serializer its submitted settings give.
    val conf = new SparkConf()
      .setMaster(master)
      .set("spark.executor.memory", executorMemory)
      .setAppName(appname)
      .set("spark.files.overwrite", spark_files_overwrite)
      .set("spark.driver.memory", driverMemory)
      .set("spark.serializer", "org.apache.spark.serializer.KryoSerializer")

    SparkSession.builder().config(conf).getOrCreate()
  } else {
    SparkSession.builder().getOrCreate()
  }

  // Control the number of logs shown, this only shows warnings and above
  val rootLogger = Logger.getRootLogger()
  rootLogger.setLevel(Level.WARN)

  // Optional local credentials file; when absent an IAM role is assumed
  val file = new File("/tmp/awsCredentials.txt")

  /**
   * Parsed before the existence check; with Typesafe Config's default options a missing file gives
   * an empty Config instead of an exception.
   */
  val settings: Config = ConfigFactory.parseFile(file)

  if (!file.exists()) {
    rootLogger.warn(s"Local file ${file.getAbsolutePath} with aws credentials not found , assume iam role exist " +
      s"otherwise job will fail.")
  } else {
    // Needs an aws_credentials block with both keys; getString throws if either is absent.
    val keys = settings.getConfig("aws_credentials")

    // The same key pair is set for the s3a, s3n and s3 filesystem schemes, so paths using any of
    // the three carry credentials.
    sqlContext.sparkContext.hadoopConfiguration.set("fs.s3a.access.key", keys.getString("aws_access_key_id"))
    sqlContext.sparkContext.hadoopConfiguration.set("fs.s3a.secret.key", keys.getString("aws_secret_access_key"))
    sqlContext.sparkContext.hadoopConfiguration.set("fs.s3n.awsAccessKeyId", keys.getString("aws_access_key_id"))
    sqlContext.sparkContext.hadoopConfiguration.set("fs.s3n.awsSecretAccessKey", keys.getString("aws_secret_access_key"))
    sqlContext.sparkContext.hadoopConfiguration.set("fs.s3.awsAccessKeyId", keys.getString("aws_access_key_id"))
    sqlContext.sparkContext.hadoopConfiguration.set("fs.s3.awsSecretAccessKey", keys.getString("aws_secret_access_key"))
  }

  // Generic classes appear with an existential type argument because classOf needs a full type,
  // while Kryo registers by runtime class.
  sqlContext.sparkContext.getConf.registerKryoClasses(
    Array(

      /** encoding * */
      classOf[EncodingTypeProperties],
      classOf[EncodingParams],
      classOf[RedshiftDataConfig],
      classOf[S3DataConfig],
      classOf[DataConfig],
      /** clustering * */
      classOf[KmeansTypeform],
      classOf[KmeansTypeformModel],
      classOf[GaussianParams],
      classOf[GMMClustering],
      classOf[GMMClusteringModel],
      classOf[GMMMixtures],
      classOf[GMMModel],
      classOf[KmeansParams],
      classOf[GMMParams],
      /** latent space * */
      classOf[PCAReductionModel],
      classOf[PCAReduction],
      classOf[KPCAReduction],
      classOf[KPCAReductionModel],
      classOf[KPCAParams],
      classOf[PCAParams],
      /** transformations **/
      classOf[Kernels],
      classOf[OutLayers],
      classOf[Normalizer],
      classOf[KernelParams],
      classOf[NormalizationParams],
      classOf[OutLayersParams],
      /** utils **/
      classOf[GoodnessOfFit],
      classOf[Stats],
      classOf[Elbo],
      classOf[GoodnessOfFitNotXData],
      classOf[GoodnessOfFitXData[_]],
      classOf[TemplatesBasedParams],
      classOf[ElboParams],
      classOf[TemplateBased[_]]
    )
  )
}
