package com.valnelin.typeform_structure.encoding.configfactory

/**
 * Where a Data source reads from; each kind of source has its own config.
 */
trait DataConfig extends Serializable

class RedshiftDataConfig extends DataConfig {
  // HOCON file with a redshift { url, user, password } block
  var credentialsFile: Option[String] = None
  var query: Option[String] = None
}

class S3DataConfig extends DataConfig
