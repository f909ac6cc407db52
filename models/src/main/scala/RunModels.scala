/*
 * Runs one batch pipeline from start to finish. It first probes two S3 accounts with the AWS CLI
 * and downloads model.conf and the Redshift credentials into local .tmp copies. It then loads
 * block-type data with SQL files from RedshiftQueries and passes it through encoding,
 * normalization, PCA, Gaussian mixture clustering, outlier filtering, k-means, a Gaussian kernel
 * over stored k-means centers, kernel PCA and a final k-means. Each stage reads its settings from
 * its own section of the parsed config. Each estimator is fitted, its stats are saved through the
 * SparkContext, and the returned model is configured before transform. DataFrames are persisted as
 * stages begin and unpersisted once the following stage has been set up.
 */
import com.valnelin.typeform_structure.models.clustering.estimators._
import com.valnelin.typeform_structure.models.transformations._
import com.valnelin.typeform_structure.models.latent_space.estimators._
import com.valnelin.typeform_structure.encoding.transformations._
import com.valnelin.typeform_structure.models.utils._
import com.typesafe.config.ConfigFactory
import com.valnelin.typeform_structure.models.connexions.SetSparkContext
import com.valnelin.typeform_structure.encoding.data._
import java.io.File
import com.valnelin.typeform_structure.encoding.configfactory._
import org.apache.spark.sql.Row
import sys.process._
import org.apache.spark.sql.types._
import org.apache.spark.storage.StorageLevel
import org.apache.log4j.{Level, Logger}
import scala.util.Try


object RunModels {

  def main(args: Array[String]){

    // The logger is capped at WARN, so only the account-selection warnings and errors below are
    // emitted from this object.
    val log = Logger.getLogger(getClass.getName)
    log.setLevel(Level.WARN)
    ConfigFactory.load()
    val currentDirectory = new java.io.File(".").getCanonicalPath
    val redshiftConfig = "redshiftCredentials.txt"
    val modelConfFile = "model.conf"

    // The `!` operator runs the command and returns its exit code, so 0 means the listing
    // succeeded. That result is the only test of which account's credentials are active.
    val accesingsAnaliticsAccount = ("aws s3 ls s3://analytics-bucket.example/").!
    val accesingsTypeformAccount = ("aws s3 ls s3://jobs-bucket.example/").!

    (accesingsAnaliticsAccount == 0, accesingsTypeformAccount == 0) match {
      // With both listings succeeding, this case only logs a warning and downloads nothing.
      // Parsing then depends on whatever model.conf.tmp already sits in the working directory.
      case (true,true) => log.warn("Something went very wrong ! , the 2 accounts can't be accessible at the same time ");
      case (true,false) => {
        log.warn("Using the analytics account")
        // Try swallows the failure when no earlier .tmp copy exists. A stale copy is removed
        // before the new download.
        Try(better.files.File(s"$currentDirectory/$modelConfFile.tmp").delete())
        // The `!!` operator returns the command's output and throws on a non-zero exit code. A
        // failed copy therefore aborts main, rather than leaving a missing file to be parsed
        // later.
        s"aws s3 cp s3://analytics-bucket.example/configs/$modelConfFile $currentDirectory/$modelConfFile.tmp" !!

        Try(better.files.File(s"$currentDirectory/$redshiftConfig.tmp").delete())
        s"aws s3 cp s3://analytics-bucket.example/configs/$redshiftConfig $currentDirectory/$redshiftConfig.tmp" !!
      }

      // The same two files are fetched from a configs prefix inside the second bucket, into the
      // same local .tmp names. Everything after the match is the same whichever account was found.
      case (false,true) => {
        Try(better.files.File(s"$currentDirectory/$modelConfFile.tmp").delete())
        s"aws s3 cp s3://jobs-bucket.example/analytics-bucket.example/configs/$modelConfFile $currentDirectory/$modelConfFile.tmp" !!

        Try(better.files.File(s"$currentDirectory/$redshiftConfig.tmp").delete())
        s"aws s3 cp s3://jobs-bucket.example/analytics-bucket.example/configs/$redshiftConfig $currentDirectory/$redshiftConfig.tmp" !!
      }

      // Exit status 1 stops the JVM before any config is parsed.
      case (false,false) => log.error("Couldn't access any of the accounts , exiting the applications"); sys.exit(1)

    }



    // Settings come only from the downloaded .tmp copy, not from the classpath config.
    val settings = ConfigFactory.parseFile(new File(s"$currentDirectory/$modelConfFile.tmp"))

    val bucket = settings.getConfig("s3").getString("defaultBucket")
    // One SetSparkContext is built from the settings. Its sqlContext is used for every Redshift
    // query and object-file read below.
    val connexion = new SetSparkContext(settings)
    // One mutable RedshiftDataConfig is reused for all three queries. Only its query field is
    // replaced between calls.
    val confRedshift = new RedshiftDataConfig

    confRedshift.credentialsFile = Some(s"$currentDirectory/$redshiftConfig.tmp")
    // Each SQL line is trimmed and the lines are joined with single spaces, so the file is sent as
    // one line of text.
    confRedshift.query = Some(better.files.File(s"$currentDirectory/RedshiftQueries/blockTypeList.sql").lines.map(line => line.trim).mkString(" "))
    // The result is an Option. A None leaves typesOfBlock as None, and typesOfBlock.get in the
    // encoder setup would then throw NoSuchElementException.
    val blockTypeList = Data(connexion.sqlContext, settings,confRedshift).get
    val typesOfBlock = blockTypeList match {
      // Only column 0 of each collected row is kept, as a string. The list is gathered on the
      // driver.
      case Some(s) => Some(s.collect().map(r => r.getString(0)))
      case None => None
    }

    // Let's upload our main Dataset !

    confRedshift.query = Some(better.files.File(s"$currentDirectory/RedshiftQueries/blockTypeAndProperties.sql").lines.map(line => line.trim).mkString(" "))
    // The main dataset is loaded with a second query through the same config object.
    val blockTypeAndProperties = Data(connexion.sqlContext, settings,confRedshift).get

    blockTypeAndProperties match {
      case Some(dat) => dat.show(10)
      case None => ()
    }


    // The dataset is cached in serialized form with two replicas because it is read several times:
    // by show, by columns.length and by the encoder's transform.
    blockTypeAndProperties.get.persist(StorageLevel.MEMORY_AND_DISK_SER_2)

    // Encoding set of params :

    val encodingPrams = settings.getConfig("EncodingParams")
    // The zipWithIndex.toMap call turns the block types into indices. For example,
    // Array("a","b","c") becomes Map(a->0, b->1, c->2), and a repeated type keeps its last index.
    // setXCols receives the raw column count together with the configured column name.
    val enc = new EncodingTypeProperties().
                       setTypesOfBlock(typesOfBlock.get.zipWithIndex.toMap).
                       setIdCol(encodingPrams.getString("IdCol")).
                       setXBlockTypesColumn(encodingPrams.getString("XBlockTypesColumn")).
                       setXCols((blockTypeAndProperties.get.columns.length,encodingPrams.getString("XCols"))).
                       setYHatCols(encodingPrams.getString("YHatCols")).
                       setDataSplit(encodingPrams.getDouble("DataSplit")).
                       setTypesBlockDictionaryFile(s"$bucket${encodingPrams.getString("typeBlockDictionary")}").
                       setTypesPropertiesDictionaryFile(s"$bucket${encodingPrams.getString("typePropertiesDictionary")}")

    // The encoded frame becomes the input of the normalizer. Its own cache is set at
    // MEMORY_AND_DISK, unserialized and unreplicated, unlike the other stages.
    val originalDataEncoded = enc.transform(blockTypeAndProperties.get)

    blockTypeAndProperties.get.unpersist()

    originalDataEncoded.persist(StorageLevel.MEMORY_AND_DISK)
    originalDataEncoded.show(10)

    // Normalization params

    val normalizationPrams = settings.getConfig("NormalizationParams")
    // All four normalizer settings, DataSplit included, are read as strings from
    // NormalizationParams.
    val norm = new Normalizer().
                        setIdCol(normalizationPrams.getString("IdCol")).
                        setXCols(normalizationPrams.getString("XCols")).
                        setDataSplit(normalizationPrams.getString("DataSplit")).
                        setYHatCols(normalizationPrams.getString("YHatCols"))

    // After normalizing, the encoded frame is released and the normalized one is cached for PCA
    // fitting and scoring.
    val originalDataEncodedNormalized = norm.transform(originalDataEncoded)
    originalDataEncoded.unpersist()
    originalDataEncodedNormalized.persist(StorageLevel.MEMORY_AND_DISK_SER_2)
    originalDataEncodedNormalized.show(10)

    // Linear dimensional reduction hyperparams

    val pcaPrams = settings.getConfig("PCAParams")
    // The same MinVarExplained value is given both to the Elbo measure and to the PCA estimator.
    val paramsElbo = pcaPrams.getConfig("GoodnessOfFitMeassures").getConfig("Elbo")
    // The lambda computes |x - 2y + z|, which is the absolute second difference when the three
    // arguments are consecutive values. For example, 0.5, 0.8, 0.9 gives |0.9 + 0.5 - 1.6| = 0.2.
    val elboFunction = new Elbo().
                              setMinExplainVariance(paramsElbo.getDouble("MinVarExplained")).
                              SetFunction((x:Double,y:Double,z:Double) => scala.math.abs(z + x -2*y) )

    // Linear dimensional reduction model

    val pca = new PCAReduction().
                     setNumberOfClusters(pcaPrams.getString("NumberOfClusters")).
                     setMinVarExplained(paramsElbo.getDouble("MinVarExplained")).
                     setXCols(pcaPrams.getString("XCols")).
                     setGoodnessOfFitMeassures(List(elboFunction)).setModelLocationPath(s"$bucket${pcaPrams.getString("ModelLocationPath")}")


    // The model is configured only after fit and saveStats. setStats takes pca.getStats from the
    // estimator that just did the fitting.
    val pcaModel = pca.fit(originalDataEncodedNormalized)
    pca.saveStats(originalDataEncodedNormalized.sqlContext.sparkContext)
    // The model's output and input columns come from the nested model section, which can differ
    // from the estimator's XCols.
    pcaModel.setYHatCols(pcaPrams.getConfig("model").getString("YHatCols")).
             setXCols(pcaPrams.getConfig("model").getString("XCols")).setStats(pca.getStats)

    // It's time to move on and score the latent space for each observation

    val latentVariablesScorePca = pcaModel.transform(originalDataEncodedNormalized)

    // The normalized frame is released after scoring is set up. The PCA scores are cached next for
    // the GMM.
    originalDataEncodedNormalized.unpersist()

    latentVariablesScorePca.persist(StorageLevel.MEMORY_AND_DISK_SER_2)
    latentVariablesScorePca.show(10)

    // Gaussian mixture clustering over the PCA latent space, evaluated against the templates
    val gmmParams = settings.getConfig("GMMParams")
    // Template settings feed a TemplateBased measure built from rows that a third Redshift query
    // returns.
    val paramsTemplates = gmmParams.getConfig("GoodnessOfFitMeassures").getConfig("Templates")

    confRedshift.query = Some(better.files.File(s"$currentDirectory/RedshiftQueries/templates.sql").lines.map(line => line.trim).mkString(" "))
    // The template rows are fetched once here and reused for the kernel-PCA k-means measure. A
    // None result makes templatesRowData.get throw.
    val templatesRowData =  Data(connexion.sqlContext, settings,confRedshift).get
    val templates = new TemplateBased(templatesRowData.get).
                              setAlpha(paramsTemplates.getDouble("Alpha")).
                              setThreshold(paramsTemplates.getDouble("Threshold")).
                              setIdCol(paramsTemplates.getString("IdCol")).
                              setTemplateName(paramsTemplates.getString("TemplateName")).
                              setAliasTemplateName(paramsTemplates.getString("AliasTemplateName")).
                              setYHatCols(gmmParams.getConfig("model").getString("YHatCols")).
                              setXCols(gmmParams.getString("XCols"))

    // The number of mixture components is passed as a string, as are the cluster counts elsewhere.
    // Iterations and tolerance are typed values.
    val gmm = new GMMClustering().setNumberOfMixtureComponents(gmmParams.getString("NumberOfMixtureComponents")).
                            setTolerance(gmmParams.getDouble("Tolerance")).
                            setNumIterations(gmmParams.getInt("NumOfIterations")).
                            setYHatCols(gmmParams.getConfig("model").getString("YHatCols")).
                            setXCols(gmmParams.getString("XCols")).
                            setModelLocationPath(s"$bucket${gmmParams.getString("ModelLocationPath")}").
                            setGoodnessOfFitMeassures(List(templates))


    // As with PCA, the fitted model takes its stats from gmm.getStats() only after fit and
    // saveStats.
    val gmmModel = gmm.fit(latentVariablesScorePca)
    gmm.saveStats(latentVariablesScorePca.sqlContext.sparkContext)
    gmmModel.setYHatCols(gmmParams.getConfig("model").getString("YHatCols")).
             setXCols(gmmParams.getConfig("model").getString("XCols")).
             setStats(gmm.getStats())

    // The GMM scores are added to the PCA-scored frame, and that frame is the input of the outlier
    // filter.
    val latentVariablesScorePcaGenerativeModel = gmmModel.transform(latentVariablesScorePca)

    latentVariablesScorePca.unpersist()

    latentVariablesScorePcaGenerativeModel.persist(StorageLevel.MEMORY_AND_DISK_SER_2)
    latentVariablesScorePcaGenerativeModel.show(10)

    // Time to filter the outlayers !

    val oulayersPrams = settings.getConfig("OutLayersParams")
    // The outlier filter is given a stats file location under the bucket and a numeric threshold.
    // It is configured only and not fitted.
    val outlayerFilter = new OutLayers().setXCols(oulayersPrams.getString("XCols")).
                                   setYHatCols(oulayersPrams.getString("YHatCols")).
                                   setStatsFileLocation(s"$bucket${oulayersPrams.getString("statsFileLocation")}").
                                   setThreshold(oulayersPrams.getDouble("Threshold"))

    // Despite its name, this value holds the filter's output on the GMM-scored frame. It is reused
    // later as the input of kernel PCA projection.
    val originalDataEncodedWithOutOutlayers = outlayerFilter.transform(latentVariablesScorePcaGenerativeModel)

    latentVariablesScorePcaGenerativeModel.unpersist()

    originalDataEncodedWithOutOutlayers.persist(StorageLevel.MEMORY_AND_DISK_SER_2)
    originalDataEncodedWithOutOutlayers.show(10)

    // Time to generate some clusters using the non-linera Technique called Kmeans Kernel

    val kmeansParamsKernel = settings.getConfig("KmeansParamsKernel")
    val paramsElboKernel = kmeansParamsKernel.getConfig("GoodnessOfFitMeassures").getConfig("Elbo")

    // This builds a separate Elbo instance with the same second-difference function and its own
    // MinVarExplained from KmeansParamsKernel.
    val elboFunctionKmeans = new Elbo().
                              setMinExplainVariance(paramsElboKernel.getDouble("MinVarExplained")).
                              SetFunction((x:Double,y:Double,z:Double) => scala.math.abs(z + x -2*y) )

    // Rows are tagged through setOutlayerCol from the config, and the fitted models are kept under
    // ModelLocationPath.
    val kmeans = new KmeansTypeform().
                     setNumberOfClusters(kmeansParamsKernel.getString("NumberOfClusters")).
                     setXCols(kmeansParamsKernel.getString("XCols")).
                     setNumOfIterations(kmeansParamsKernel.getInt("NumOfIterations")).
                     setGoodnessOfFitMeassures(List(elboFunctionKmeans)).
                     setOutlayerCol(kmeansParamsKernel.getString("OutlayerCol")).
                     setModelLocationPath(s"$bucket${kmeansParamsKernel.getString("ModelLocationPath")}")

    // The fitted model returned here is not kept. The kernel step reads KmeansTypeformModel
    // objects back from the locationOfKernelData path, so that setting must name a location that
    // holds them.
    kmeans.fit(originalDataEncodedWithOutOutlayers)
    kmeans.saveStats(originalDataEncodedWithOutOutlayers.sqlContext.sparkContext)


    // Transformation of the stored Kmeans centers into a Kernel Matrix (Non-linear transformation)
    // Each center gets as id its index inside its own model

    val kernelParamsVals =  settings.getConfig("Kernel")
    val kOutput = kernelParamsVals.getString("locationOfKernelData")
    // Every stored model contributes one (id, center) pair per row of its centersMatrix. Two
    // models with three centers each yield ids 0.0, 1.0, 2.0 twice, so ids repeat across models.
    val dataToKernel = connexion.sqlContext.sparkContext.objectFile[KmeansTypeformModel](s"s3a://$bucket$kOutput").
                                flatMap(km => km.centersMatrix.map(x => x.toArray).zipWithIndex.map(e => (e._2.toDouble,e._1)))

    // The schema pairs a nullable Double id column with an array column of non-null doubles. Both
    // names come from the Kernel config section.
    val schema = StructType(List(StructField(kernelParamsVals.getString("idCol"), DoubleType, true),StructField(kernelParamsVals.getString("XCols"), ArrayType(DoubleType,false), true)))

    // Each pair becomes a Row in the same order as the schema fields, id first.
    val kernelPointsDataFrame = connexion.sqlContext.createDataFrame(dataToKernel.map(e => Row(e._1,e._2)),schema)

    originalDataEncodedWithOutOutlayers.unpersist()
    kernelPointsDataFrame.persist(StorageLevel.MEMORY_AND_DISK_SER_2)
    kernelPointsDataFrame.show(10)

    // The Gaussian kernel from SuitKernels is used, with its hyperparameter passed as a string and
    // a numeric threshold.
    val kernel = new Kernels().setHpKernel(kernelParamsVals.getString("hp")).
                           setKernelFunction(SuitKernels.gaussian).
                           setThreshold(kernelParamsVals.getDouble("threshold")).
                           setXCols(kernelParamsVals.getString("XCols")).
                           setYHatCols(kernelParamsVals.getString("YHatCols")).
                           setIdCol(kernelParamsVals.getString("idCol"))

    // The kernel matrix built from the center points is the training input of kernel PCA.
    val kernelMatrixDataFrame = kernel.transform(kernelPointsDataFrame)

    kernelPointsDataFrame.unpersist()
    kernelMatrixDataFrame.persist(StorageLevel.MEMORY_AND_DISK_SER_2)
    kernelMatrixDataFrame.show(10)

    // We compute the kernel PCA or what is the same a linear reduction of the dimensionality of the Kernel Matrix
    // In order to do so , we will need to adjust the previous model in such a way that model.transform(originalDataEncodedWithOutOutlayers)
    // contains the transformation of the original variables into the Kernel based latent space

    val kernelPcaParamsVals = settings.getConfig("KPCAParams")
    val paramsElboKPca = kernelPcaParamsVals.getConfig("GoodnessOfFitMeassures").getConfig("Elbo")

    val elboFunctionKPCA = new Elbo().
                              setMinExplainVariance(paramsElboKPca.getDouble("MinVarExplained")).
                              SetFunction((x:Double,y:Double,z:Double) => scala.math.abs(z + x -2*y) )

    // The kernel-PCA estimator is given its output dimension as a string, along with its own Elbo
    // measure and variance floor.
    val kpca = new KPCAReduction().
                                setNumberOfDimensions(kernelPcaParamsVals.getString("numberOfDimensions")).
                                setGoodnessOfFitMeassures(List(elboFunctionKPCA)).
                                setMinVarExplained(paramsElboKPca.getDouble("MinVarExplained")).
                                setXCols(kernelPcaParamsVals.getString("XCols")).
                                setModelLocationPath(s"$bucket${kernelPcaParamsVals.getString("ModelLocationPath")}")


    // Fitting runs on the kernel matrix, while scoring later runs on the observations.
    val kPcaModel = kpca.fit(kernelMatrixDataFrame)
    kpca.saveStats(kernelMatrixDataFrame.sqlContext.sparkContext)

    // The centers are read from kernelPoints and collected into one driver-side array, which is
    // then broadcast to the model. The kernel settings set here should match those of the Kernels
    // step so that scoring uses the same kernel as training.
    val originKernelData = connexion.sqlContext.sparkContext.objectFile[KmeansTypeformModel](
                          s"s3a://$bucket${kernelPcaParamsVals.getConfig("model").getString("kernelPoints")}"
                          ).flatMap(km => km.centersMatrix.map(x => x.toArray)).collect

    // The kernel points are broadcast so that each observation can be projected against them
    kPcaModel.setKernelFunction(SuitKernels.gaussian).
              setKernelPoints(connexion.sqlContext.sparkContext.broadcast(originKernelData)).
              setThreshold(kernelPcaParamsVals.getConfig("model").getConfig("kernel").getDouble("threshold")).
              setHpGaussianKernel(kernelPcaParamsVals.getConfig("model").getConfig("kernel").getString("hp")).
              setXCols(kernelPcaParamsVals.getConfig("model").getString("XCols")).
              setYHatCols(kernelPcaParamsVals.getConfig("model").getString("YHatCols"))


    // The kernel matrix is not needed once the model is fitted.
    kernelMatrixDataFrame.unpersist()

    // Latent variables score in the Kernel space
    originalDataEncodedWithOutOutlayers.persist(StorageLevel.MEMORY_AND_DISK_SER_2)
    // The filtered observations were unpersisted after the kernel points were built, so they are
    // cached again here before projection.
    originalDataEncodedWithOutOutlayers.show(10)

    // Projection places each observation in the kernel latent space against the broadcast centers.
    // The result feeds the final k-means.
    val latent_space_kernel = kPcaModel.transform(originalDataEncodedWithOutOutlayers)

    originalDataEncodedWithOutOutlayers.unpersist()
    latent_space_kernel.persist(StorageLevel.MEMORY_AND_DISK_SER_2)
    latent_space_kernel.show(10)

    // Now that we have a set of Latent variables score in the kernel space , let's cluster them with Kmeans

    val KmeansParamsKPca = settings.getConfig("KmeansParamsKPca")
    // This is a second TemplateBased measure from the same template rows, with its own Alpha,
    // Threshold and columns.
    val paramsTemplatesKmeans = KmeansParamsKPca.getConfig("GoodnessOfFitMeassures").getConfig("Templates")

    val templateskPca = new TemplateBased(templatesRowData.get).
                              setAlpha(paramsTemplatesKmeans.getDouble("Alpha")).
                              setThreshold(paramsTemplatesKmeans.getDouble("Threshold")).
                              setIdCol(paramsTemplatesKmeans.getString("IdCol")).
                              setTemplateName(paramsTemplatesKmeans.getString("TemplateName")).
                              setAliasTemplateName(paramsTemplatesKmeans.getString("AliasTemplateName")).
                              setYHatCols(KmeansParamsKPca.getConfig("model").getString("YHatCols")).
                              setXCols(KmeansParamsKPca.getString("XCols"))

    // This k-means uses template agreement instead of Elbo as its goodness-of-fit measure.
    val kmeanKpca = new KmeansTypeform().
          setNumberOfClusters(KmeansParamsKPca.getString("NumberOfClusters")).
          setXCols(KmeansParamsKPca.getString("XCols")).
          setYHatCols(KmeansParamsKPca.getConfig("model").getString("YHatCols")).
          setNumOfIterations(KmeansParamsKPca.getInt("NumOfIterations")).
          setGoodnessOfFitMeassures(List(templateskPca)).
          setModelLocationPath(s"$bucket${KmeansParamsKPca.getString("ModelLocationPath")}")

    // Unlike the earlier k-means, the fitted model is kept and applied to the same latent frame.
    val centersKpca = kmeanKpca.fit(latent_space_kernel)
    kmeanKpca.saveStats(latent_space_kernel.sqlContext.sparkContext)

    // setSaveClusterDist gives the model a path under the bucket before transform. Only show is
    // called on the resulting frame here.
    val kmeansKpcaDataFrame = centersKpca.setSaveClusterDist(s"$bucket${KmeansParamsKPca.getString("clusterDistributionPath")}").
                                         setXCols(KmeansParamsKPca.getConfig("model").getString("XCols")).
                                         setYHatCols(KmeansParamsKPca.getConfig("model").getString("YHatCols")).
                                         transform(latent_space_kernel)

    // This is the final display. Nothing is persisted or unpersisted for the last two frames.
    kmeansKpcaDataFrame.show(10)

  }
}
