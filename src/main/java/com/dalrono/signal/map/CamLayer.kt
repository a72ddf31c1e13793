package com.dalrono.signal.map

/** The source list a camera point comes from (the layers of cameras.json and the ALPR table). */
enum class CamLayer { LADOT, SPEED_CITY, RED_LIGHT, OSM_ALPR, CALTRANS }
