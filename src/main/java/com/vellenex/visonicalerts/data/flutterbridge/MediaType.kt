/*
 * Kind of shared media, picked from the share call's type string.
 */
package com.vellenex.visonicalerts.data.flutterbridge

enum class MediaType {

    VIDEO,
    IMAGE
}
