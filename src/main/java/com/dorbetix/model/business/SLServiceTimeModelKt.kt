package com.dorbetix.model.business
