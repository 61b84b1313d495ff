package com.dorbetix.model.business

/**
 * Status for the drive license eligibility.
 */
enum class DriveEligibilityStatus {
    /** User hasn't scanned a license. */
    NOT_SCANNED,

    /** Manual verification is pending. */
    IN_PROGRESS,

    /** User has a valid, verified license. */
    VERIFIED,

    /** User drive eligibility has been confirmed. */
    DRIVE_READY,

    /** User did not successfully verify their eligibility. */
    FAILED,

    /** Driver eligibility could not be determined. */
    UNKNOWN
}
