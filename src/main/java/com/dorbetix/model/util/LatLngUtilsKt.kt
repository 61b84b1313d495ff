package com.dorbetix.model.util
