package com.dorbetix.model.services.dorbetix.endpoints

const val RENTAL_ID = "rentalId"
const val ROLE = "role"
const val PRICE_ID = "priceId"
