/*
 * Gives the download builder a type in this package without adding any behaviour.
 */
package com.ss.union.game.sdk.common.net.http.base.in;

import com.bytedance.sdk.adnet.game.http.req.OkDownloadBuilder;

public class ACoreRequestDownload extends OkDownloadBuilder {
}
