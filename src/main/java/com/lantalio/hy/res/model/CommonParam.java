package com.lantalio.hy.res.model;

/**
 * Common parameters the host hands to the offline-package update request. This app sets none.
 */
public class CommonParam {
}
