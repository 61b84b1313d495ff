/*
 * Builds a vehicle condition report from camera photos, selected damage quadrants, damage types
 * and free-text details, then passes it to the handler as a SendReport. addPhotos checks the
 * camera permission, creates a temp JPEG and launches the camera. When the camera returns,
 * onActivityResult thumbnails that file into picMap. picMap feeds both the pictures stream and the
 * photo paths in the report, so every add or remove re-emits the whole list. imageViewSize should
 * be set before a photo comes back, because it sizes the thumbnail.
 */
package com.dorbetix.dorbetix.ui.reserve

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.Settings

import androidx.annotation.VisibleForTesting

import com.dorbetix.model.AndroidModel
import com.dorbetix.model.business.CustomerModel
import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BasePresenter
import com.dorbetix.dorbetix.workflows.ondemand.Picture
import com.dorbetix.dorbetix.workflows.ondemand.SendReport

import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.SingleSubject

import java.io.File

internal const val PICS_MIN_COUNT = 4

class ConditionReportPresenter(
    val car: SingleSubject<DriveCar>,
    val customerModel: CustomerModel,
    val androidModel: AndroidModel,
    handler: ReportConditionEvents
): BasePresenter<ReportConditionEvents>(handler) {

    val showRequestPermissionDialog = PublishSubject.create<Boolean>()
    /**
     * Holds only the file from the latest camera launch, so onActivityResult can store just the
     * most recent capture.
     */
    private var imageFile: File? = null
    val pictures: BehaviorSubject<List<Picture>> = BehaviorSubject.create()
    val typeSelected = BehaviorSubject.create<String>()
    var moreDetails: String = ""
    private var damageTypes: List<String> = emptyList()
    /**
     * Used as both width and height of each thumbnail; stays at -1 until the view sets it.
     */
    var imageViewSize: Int = -1

    /**
     * A set, so adding the same quadrant twice keeps one entry and removing an absent one does
     * nothing.
     */
    var damageLocations = mutableSetOf<String>()

    /**
     * Keyed by absolute file path. Insertion order is kept, so photos appear in capture order in
     * the pictures stream and in the report.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    val picMap = mutableMapOf<String, Bitmap>()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 2000 is the request code used when the camera is started for a photo
        if (requestCode == 2000
            && resultCode == Activity.RESULT_OK) {
            // A null imageFile means no capture is pending, and the result is ignored.
            imageFile?.absolutePath?.let { filePath ->
                picMap[filePath] = androidModel.createThumb(filePath, imageViewSize, imageViewSize)
                pictures.onNext(picMap.map { Picture(it.key, it.value) })
            }
        }
    }

    fun addPhotos() {
        // At most six photos can be attached to a report
        if (picMap.keys.size < 6) {
            checkPermission {
                // The millisecond timestamp gives each launch its own file name.
                val name = "NR_IMG_${System.currentTimeMillis()}"
                imageFile = androidModel.makeTempFile(name, ".jpg")
                imageFile?.let {
                    val uri = androidModel.uriFromFile(it)
                    val isSuccessful = androidModel.startCamera(uri)
                    if (!isSuccessful) {
                        androidModel.showToast(androidModel.getString(R.string.device_not_supported))
                    }
                }
            }
        }
    }

    fun damageTypesSelected(damageTypes: List<String>, moreDetails: String) {
        this.damageTypes = damageTypes
        this.moreDetails = moreDetails
        // Example: ["dent", "scratch"] emits "DENT, SCRATCH"; an empty list emits the placeholder
        // title string instead.
        typeSelected.onNext(if (damageTypes.isEmpty()) androidModel.getString(R.string.damage_type_title) else damageTypes.joinToString(separator = ", ").toUpperCase())
    }

    fun reportCarCondition() {
        // The locations and paths are copied with toList, so later edits don't change a report
        // that was already sent.
        val report = SendReport(
            damageLocations.toList(),
            damageTypes,
            picMap.keys.toList(),
            moreDetails,
            true
        )
        handler.onReportCondition(report)
    }

    fun removeImage(path: String) {
        // The file is deleted before the thumbnail is dropped, and then the reduced list is
        // re-emitted.
        androidModel.deleteFile(path)
        picMap.remove(path)
        pictures.onNext(picMap.map { Picture(it.key, it.value) })
    }

    fun removeQuadrant(quadrantName: String) {
        damageLocations.remove(quadrantName)
    }

    fun addQuadrant(quadrantName: String) {
        damageLocations.add(quadrantName)
    }

    fun settings() {
        // Opens this app's system settings page, where a user who refused the camera can grant it.
        val intent = Intent().apply {
            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            data = Uri.fromParts("package", androidModel.getPackageName(), null)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        androidModel.startActivity(intent)
    }

    private fun checkPermission(callback: () -> Unit = {}) {
        // If the permission is already held, the callback runs at once; otherwise it runs only
        // after the user grants it.
        if (!androidModel.checkSelfPermission(Manifest.permission.CAMERA)) {
            showCameraPermissionRequest(callback)
        } else {
            callback()
        }
    }

    @SuppressLint("CheckResult")
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun showCameraPermissionRequest(callback: () -> Unit = {}) {
        androidModel.requestPermission(Manifest.permission.CAMERA)
            .subscribe({ granted ->
                if (granted) {
                    callback()
                } else {
                    // On refusal the callback is skipped, and observers are told to show the
                    // permission dialog. A failed request is only logged.
                    showRequestPermissionDialog.onNext(true)
                }
            }, { throwable: Throwable ->
                log(throwable, this::class.simpleName ?: "Anonymous", "request permission failed")
            })

    }

    /**
     * Asks the handler to open damage-type selection, whose result comes back through
     * damageTypesSelected.
     */
    fun reportDamageTypes() {
        handler.onReportDamageTypes()
    }
}
