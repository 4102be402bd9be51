/*
 * Bean with a single count; ComicDetailsActivity shows it as the download count, using 0 when it
 * is absent.
 */
package com.seldaro.manhua.mvvm.model.bean.download

class ComicDownloadBean {
    var count = 0
}
