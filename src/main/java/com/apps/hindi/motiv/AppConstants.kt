/*
 * Fixed remote locations used by the app: an ad settings file, two store base folders, a promo
 * list, and a promo image folder.
 */
package com.apps.hindi.motiv

object AppConstants
{
    const val AdPrefURL:String ="https://blobs.example/ads-files/reader-hi-ads.json"

    const val StoreURLMain: String = "https://blobs.example/hi-books-store/"
    const val StoreURLAesthetics: String = "https://blobs.example/aesthetics/"

    const val PromoURL:String = "https://blobs.example/promo/promo_apps_en.json"
    const val PromoImagesURL:String = "https://blobs.example/promo/"
}
