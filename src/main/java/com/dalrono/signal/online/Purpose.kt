/*
 * Names the purpose of each network request; StateFeeds gives every feed one, which it checks with
 * client.allowed and passes to fetch.
 */
package com.dalrono.signal.online

enum class Purpose {
    LIVE_IMAGE,
    CAMERA_LIST,
    TRAFFIC_CHP,
    TRAFFIC_LANES,
    TRAFFIC_CHAINS,
    TRAFFIC_SIGNS,
    TRAFFIC_OREGON,
    OREGON_CAM_LIST,
    OREGON_CAM_IMAGE,
    TRAFFIC_WA_WZ,
    TRAFFIC_ID_WZ,
    TRAFFIC_CT,
    CT_CAM_LIST,
    CT_CAM_IMAGE,
    TRAFFIC_NY,
    NY_CAM_LIST,
    NY_CAM_IMAGE,
    TRAFFIC_MN,
    MN_CAM_LIST,
    MN_CAM_IMAGE,
}
