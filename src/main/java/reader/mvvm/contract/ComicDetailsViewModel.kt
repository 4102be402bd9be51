/*
 * Requests the details screen can start; each answer arrives on ComicDetailsView.
 */
package reader.mvvm.contract

interface ComicDetailsViewModel {
    fun getComicDetails(work_id: String)
    fun getChapterList(work_id: String)
    fun getDownloadCount(comicId: Int)
    fun getChapterDetails(work_id: String, chapter_id: String)
}
