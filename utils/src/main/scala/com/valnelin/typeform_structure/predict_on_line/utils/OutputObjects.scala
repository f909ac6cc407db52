/*
 * Plain result records; Outlayer holds the density, threshold and flag that IsAnOutlayer.run
 * serialises to JSON.
 */
package com.valnelin.typeform_structure.predict_on_line.utils

case class StructureEncoding(originalEncoding: Array[Double], latent_encoding: Array[Double], Cluster: Int)
case class Outlayer(originalEncoding: Array[Double], latent_encoding: Array[Double], prob: Double, threshold: Double, is: Boolean)
