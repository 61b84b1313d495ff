/*
 * Drives a damage-report screen, gathering damage locations, types, free-text details and camera
 * photos, and pushing view state out through Rx subjects. A photo passes the camera permission
 * check, gets a temp file and a camera launch, then onActivityResult makes its thumbnail and
 * republishes the list. Changes to types, details or locations recompute enableButtons, and
 * cancelReservation or keepCar packs the current state into a SendReport for the handler.
 */
package com.dorbetix.dorbetix.workflows.ondemand

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.Settings
import com.dorbetix.model.AndroidModel
import com.dorbetix.model.business.CustomerModel
import com.dorbetix.model.business.analytics.AnalyticsModel
import com.dorbetix.model.database.daos.DriveCar
import com.dorbetix.model.util.log
import com.dorbetix.dorbetix.R
import com.dorbetix.dorbetix.base.BasePresenter
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.SingleSubject
import java.io.File

const val CANCEL_DIALOG = "CANCEL_DIALOG"
const val SETTINGS_DIALOG = "SETTINGS_DIALOG"
/**
 * Cap on stored photos; addPhotos checks picMap's size against it before starting the camera.
 */
const val PICS_MAX_LIMIT = 6


class ReportDamagePresenter(
    val car: SingleSubject<DriveCar>,
    val customerModel: CustomerModel,
    val androidModel: AndroidModel,
    val analyticsModel: AnalyticsModel,
    handler: ReportDamageEvents) : BasePresenter<ReportDamageEvents>(handler) {

    val showRequestPermissionDialog: PublishSubject<Boolean> = PublishSubject.create()
    val showCancelDialog: PublishSubject<Boolean> = PublishSubject.create()
    val pictures: BehaviorSubject<List<Picture>> = BehaviorSubject.create()
    val typeSelected: BehaviorSubject<String> = BehaviorSubject.create()
    val enableButtons: PublishSubject<Boolean> = PublishSubject.create()


    /**
     * Set by addPhotos before the camera starts and read back in onActivityResult.
     */
    private var imageFile: File? = null
    private var damageTypes: List<String> = listOf()
    var damageLocations: MutableSet<String> = mutableSetOf()
    var moreDetails: String = ""
    var imageViewSize: Int = -1
    /**
     * Keyed by absolute file path; its keys become SendReport.imagePaths and its entries feed
     * pictures.
     */
    private val picMap = mutableMapOf<String, Bitmap>()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful result for request code 2000 is handled; every other result is
        // ignored.
        if(requestCode == 2000 && resultCode == Activity.RESULT_OK) {
            imageFile?.let {
                picMap[it.absolutePath] = androidModel.createThumb(it.absolutePath, imageViewSize, imageViewSize)
                // Rebuilds the full list from picMap rather than appending, so a repeated path
                // replaces its old thumbnail instead of adding a second one.
                pictures.onNext(picMap.map { (k,v) -> Picture(k,v)})
            }
        }
    }

    fun addPhotos() {
        // At six stored photos the call does nothing, with no message to the user.
        if (picMap.keys.size < PICS_MAX_LIMIT) {
            checkPermission {
                val imageUUID = "NR_IMG_${System.currentTimeMillis()}"
                imageFile = androidModel.makeTempFile(imageUUID, ".jpg")
                imageFile?.let { imageFile ->
                    val imageUri = androidModel.uriFromFile(imageFile)
                    // A false return from startCamera only shows a not-supported toast.
                    when (androidModel.startCamera(imageUri)) {
                        false -> androidModel.showToast(androidModel.getString(R.string.device_not_supported))
                        else -> {}
                    }
                }
            }
        }
    }

    fun damageTypesSelected(damageTypes: List<String>, moreDetails: String) {
        this.damageTypes = damageTypes
        this.moreDetails = moreDetails
        // Empty types show the title string; otherwise, for example, [dent, scratch] becomes
        // "DENT, SCRATCH".
        typeSelected.onNext(
                if (damageTypes.isEmpty()) androidModel.getString(R.string.damage_type_title)
                else damageTypes.joinToString(", ").toUpperCase())
        checkEnableButtons()
    }

    fun reportDamageTypes() {
        super.handler.onReportDamageTypes()
    }

    fun findAnotherCar() {
        showCancelDialog.onNext(true)
    }

    fun cancelReservation() {
        // Takes list copies of the current state; endTrip true sets this path apart from keepCar.
        val report = SendReport(
                damageLocations = damageLocations.toList(),
                damageTypes = damageTypes,
                imagePaths = picMap.keys.toList(),
                moreDetails = moreDetails,
                endTrip = true
        )
        // Logged only here; keepCar sends no analytics event.
        analyticsModel.trackFbEvent("drive_hold_cancellation")
        super.handler.sendReport(report)
    }

    fun keepCar() =
            super.handler.sendReport(SendReport(
                    damageLocations = damageLocations.toList(),
                    damageTypes = damageTypes,
                    imagePaths = picMap.keys.toList().toList(),
                    moreDetails = moreDetails,
                    endTrip = false
            ))

    fun removeQuadrant(quadrantName: String) {
        damageLocations.remove(quadrantName)
        checkEnableButtons()
    }

    fun addQuadrant(quadrantName: String) {
        damageLocations.add(quadrantName)
        checkEnableButtons()
    }

    fun settings() {
        // Opens this app's system details page, where the user can grant the camera permission
        // after a denial.
        val intent = Intent().apply {
            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            data = Uri.fromParts("package", androidModel.getPackageName(), null)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK or
                    Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
        }
        androidModel.startActivity(intent)
    }

    fun removeImage(path: String) {
        // Deletes the file before dropping the entry, then republishes the remaining list.
        androidModel.deleteFile(path)
        picMap.remove(path)
        pictures.onNext(picMap.map { (k,v) -> Picture(k,v) })
    }

    fun checkEnableButtons() =
            enableButtons.onNext(
                    (damageTypes.isNotEmpty() || moreDetails.isNotBlank())
                    && damageLocations.isNotEmpty())

    private fun checkPermission(callback: () -> Unit = {}) {
        // Runs the callback at once when camera permission is held, otherwise asks for it first.
        when (androidModel.checkSelfPermission(Manifest.permission.CAMERA)) {
            false -> showCameraPermissionRequest(callback)
            true -> callback()
        }
    }

    private fun showCameraPermissionRequest(callback: () -> Unit = {}) {
        // The callback runs only on a grant; a denial emits showRequestPermissionDialog and an
        // error is just logged.
        androidModel.requestPermission(Manifest.permission.CAMERA).subscribe({ granted ->
            when (granted) {
                true -> callback()
                false -> showRequestPermissionDialog.onNext(true)
            }
        },
                { e -> log(e, this::class.simpleName ?: "Anonymous", "request permission failed") })
    }
}
