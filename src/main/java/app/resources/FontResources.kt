package app.resources

import android.content.res.Resources

/**
 * Font resources of the checkmark text, by language font family. The Noto and Visa font files are
 * not bundled in this build (res/raw/languages.json names none of these families, so the text keeps
 * the system font); each entry is Resources.ID_NULL until its font file is added under res/font.
 */
object FontResources {
    val arabic = Resources.ID_NULL
    val georgian = Resources.ID_NULL
    val hebrew = Resources.ID_NULL
    val japanese = Resources.ID_NULL
    val khmer = Resources.ID_NULL
    val korean = Resources.ID_NULL
    val simplifiedChinese = Resources.ID_NULL
    val thai = Resources.ID_NULL
    val traditionalChinese = Resources.ID_NULL
    val visaFont = Resources.ID_NULL
}
