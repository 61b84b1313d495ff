/*
 * Singleton camera command that carries no camera update.
 */
package com.dorbetix.dorbetix.workflows.main.newmap

object NoAction: CameraAction()
