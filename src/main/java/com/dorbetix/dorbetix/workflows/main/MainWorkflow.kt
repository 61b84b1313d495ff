package com.dorbetix.dorbetix.workflows.main

const val DAYS_BEFORE_CC_EXP_PROMPT =30
const val DAYS_BEFORE_DL_EXP_PROMPT =30

const val PAYMENT  = "update_payment"
const val LICENSE  = "update_license"
const val STATE_ADDRESS_TYPE = "STATE_ADDRESS_TYPE"
const val INCOMPLETE_RIDE_SIGN_UP=0
const val RENTAL_VALIDITY_EXPIRE_WINDOW:Long =10000L
const val STATE_SAVED_ADDRESS = "STATE_SAVED_ADDRESS"
const val STATE_FILTERS = "STATE_FILTERS"
