package com.dorbetix.model.services.dorbetix.channels
