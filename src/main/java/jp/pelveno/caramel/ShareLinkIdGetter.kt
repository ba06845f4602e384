package jp.pelveno.caramel

// Reads a share link's id.
object ShareLinkIdGetter : (ShareLink) -> String {
    /**
     * Returns the stored id unchanged, fitting anywhere a (ShareLink) -> String is expected.
     */
    override fun invoke(link: ShareLink): String = link.id
}
