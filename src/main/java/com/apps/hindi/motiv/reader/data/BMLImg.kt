package com.apps.hindi.motiv.reader.data

data class BMLImg(var imgUrl: String, var copyRightReference: String) : BMLTag(imgUrl)
