/*
 * Draws a pickup slip card onto a 1080-pixel-wide bitmap from a string map, saves it as a PNG in
 * the shared image collection, and can open a share chooser for it. It can also copy an existing
 * PNG from a path or content URI into that same collection. draw works in two passes: it measures
 * every block first to size the bitmap, then paints the header, either a check badge or a code
 * box, an optional hero line, label/value rows and a footer. The wrap and measure helpers are
 * shared by both passes, so text heights come out the same. Both save paths insert a MediaStore
 * row, stream bytes into it, and then clear the pending flag on Q and later.
 */
package expo.modules.tmbsecurity

import android.app.Activity
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.TextPaint

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

import kotlin.math.max

import org.json.JSONArray

/**
 * Renders a TMB pickup slip card to a PNG and saves it to the gallery or shares it,
 * and copies an existing QR PNG into the gallery.
 */
internal object TmbPickupSlip {
  /**
   * Fixed bitmap width in pixels; margins, content width and column widths are all derived from
   * it.
   */
  private const val WIDTH = 1080

  /**
   * Each colour is written as a Long literal and narrowed with toInt(), because a value whose top
   * byte is FF does not fit a signed Int literal.
   */
  private const val PAGE = 0xFFF4F6F9.toInt()
  private const val PAPER = 0xFFFFFFFF.toInt()
  private const val FOREST = 0xFF0D6E42.toInt()
  private const val INK = 0xFF0F1729.toInt()
  private const val MUTED = 0xFF3F4E60.toInt()
  private const val LINE = 0xFFE6EBF1.toInt()
  private const val CODE_BG = 0xFFFFFBEB.toInt()
  private const val CODE_STROKE = 0xFFFCD34D.toInt()
  private const val AMBER = 0xFFD97706.toInt()
  private const val WASH = 0xFFE7F5EE.toInt()

  /**
   * Returns the content URI of the copy, placed under Pictures/TMB. On Q and later the row stays
   * pending until the copy finishes. Any failure after the insert deletes the row and rethrows the
   * original exception.
   */
  fun savePngFile(context: Context, rawPath: String): Uri {
    val resolver = context.contentResolver
    val displayName = pngDisplayName(rawPath)
    val values = ContentValues().apply {
      put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
      put(MediaStore.Images.Media.MIME_TYPE, "image/png")
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/TMB")
        put(MediaStore.Images.Media.IS_PENDING, 1)
      }
    }
    // insert may return null, which is treated as a failure before any stream is opened.
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
      ?: throw IllegalStateException("Gallery insert failed")
    try {
      // A null output stream throws inside the try, so the catch still removes the row; use closes
      // both streams even if copyTo throws.
      resolver.openOutputStream(uri)?.use { out ->
        openPngSource(context, rawPath).use { input ->
          input.copyTo(out)
        }
      } ?: throw IllegalStateException("Could not open gallery stream")
      // IS_PENDING exists only from Q on, so older versions skip the update.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val done = ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }
        resolver.update(uri, done, null, null)
      }
      return uri
    } catch (error: Exception) {
      // Drop the half-written gallery entry
      resolver.delete(uri, null, null)
      throw error
    }
  }

  private fun pngDisplayName(rawPath: String): String {
    val base = rawPath.substringBefore('?').substringAfterLast('/').takeIf { it.isNotBlank() }
      ?: "tmb-qr.png"
    val sanitized = base.replace(Regex("[^A-Za-z0-9._-]"), "-")
    return if (sanitized.endsWith(".png", ignoreCase = true)) sanitized else "$sanitized.png"
  }

  private fun openPngSource(context: Context, rawPath: String): InputStream {
    val trimmed = rawPath.trim()
    if (trimmed.startsWith("content://")) {
      return context.contentResolver.openInputStream(Uri.parse(trimmed))
        ?: throw IllegalStateException("Could not read QR image")
    }
    val localPath = when {
      trimmed.startsWith("file://") -> Uri.parse(trimmed).path ?: trimmed.removePrefix("file://")
      else -> trimmed
    }
    val file = File(localPath)
    // isFile is false for both directories and missing paths, so both are rejected.
    if (!file.isFile) {
      throw IllegalStateException("QR file missing")
    }
    return FileInputStream(file)
  }

  /**
   * insertPng has finished writing before it returns, so recycling in finally is done after the
   * PNG is stored and also runs on failure.
   */
  fun saveToGallery(context: Context, fields: Map<String, String>): Uri {
    val bitmap = draw(fields)
    return try {
      insertPng(context, bitmap, fileName(fields))
    } finally {
      bitmap.recycle()
    }
  }

  /**
   * Saving first gives a persistent content URI. The ClipData plus the read-grant flag pass read
   * access to whichever app receives the intent. Every share adds a new gallery entry.
   */
  fun share(activity: Activity, fields: Map<String, String>) {
    val uri = saveToGallery(activity, fields)
    val shareIntent = Intent(Intent.ACTION_SEND).apply {
      type = "image/png"
      putExtra(Intent.EXTRA_STREAM, uri)
      clipData = ClipData.newRawUri("", uri)
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    activity.startActivity(Intent.createChooser(shareIntent, fields["title"] ?: "Share slip"))
  }

  private fun fileName(fields: Map<String, String>): String {
    val stem = fields["fileStem"]?.takeIf { it.isNotBlank() } ?: "TMB-pickup"
    // Each run of disallowed characters becomes one underscore, and the stem is capped at 80
    // characters before ".png"; for example "Slip #42 / A" becomes "Slip_42_A.png".
    return "${stem.replace(Regex("[^A-Za-z0-9._-]+"), "_").take(80)}.png"
  }

  /**
   * A non-blank secretCode switches to the compressed layout. That layout replaces the check badge
   * with a code box, drops the hero and raises the minimum height.
   */
  private fun draw(fields: Map<String, String>): Bitmap {
    val rows = parseRows(fields["rowsJson"])
    val footer = fields["footer"].orEmpty()
    val secretCode = fields["secretCode"]?.trim().orEmpty()
    val isCompressed = secretCode.isNotEmpty()

    val centerLeft = 92f
    // With centerLeft 92, contentWidth is 896, labelWidth is 376.32 and valueWidth is 491.68 after
    // the 28px gutter.
    val contentWidth = WIDTH - 2 * centerLeft
    val labelWidth = contentWidth * 0.42f
    val valueWidth = contentWidth - labelWidth - 28f
    val bankText = fields["bankName"].orEmpty().ifBlank { "The Mountain Bank" }
    val titleText = fields["title"].orEmpty()
    val bankEyebrowPaint = textPaint(32f, PAPER, false)
    val bankTitlePaint = textPaint(40f, PAPER, true)
    // The header is the bank line plus the title, with 40px above, a 14px gap between and 72px
    // below.
    val headerHeight = measureWrapped(bankText, bankEyebrowPaint, contentWidth) + 40f + 14f +
      measureWrapped(titleText, bankTitlePaint, contentWidth) + 72f

    // These find the first and last rows whose value starts with "TMC" after leading whitespace;
    // each is -1 when there is none.
    val firstTmcIdx = rows.indexOfFirst { it.second.trimStart().startsWith("TMC") }
    val lastTmcIdx = rows.indexOfLast { it.second.trimStart().startsWith("TMC") }
    val heroValue = fields["heroValue"]?.trim().orEmpty()
    // The hero is a (label, value) pair. An explicit heroValue wins over the first TMC row, and
    // the compressed layout never has one. The TMC row chosen as hero is also kept in the rows
    // list.
    val hero = when {
      isCompressed -> null
      heroValue.isNotEmpty() -> fields["heroLabel"].orEmpty() to heroValue
      firstTmcIdx >= 0 -> rows[firstTmcIdx]
      else -> null
    }

    val heroValuePaint = textPaint(58f, FOREST, true)
    val heroLabelPaint = textPaint(24f, MUTED, false)
    val heroHeight = if (hero != null) {
      measureWrapped(hero.second, heroValuePaint, contentWidth) + 20f + 6f +
        measureWrapped(hero.first, heroLabelPaint, contentWidth) + 28f
    } else {
      0f
    }

    val labelPaint = textPaint(24f, MUTED, false)
    val valuePaint = textPaint(28f, INK, true)
    val emphasizePaint = textPaint(28f, FOREST, true)
    // The last TMC row is highlighted when it differs from the first one
    val metrics = rows.mapIndexed { idx, (label, value) ->
      val labelHeight = measureWrapped(label, labelPaint, labelWidth)
      val valueHeight = measureWrapped(value, valuePaint, valueWidth)
      // The taller column plus 36px of padding gives the row height; both columns are later
      // centred inside it.
      val h = max(labelHeight, valueHeight) + 36f
      // Only with two or more TMC rows do first and last differ; a single TMC row is never
      // emphasized.
      RowMetric(label, value, idx == lastTmcIdx && lastTmcIdx != firstTmcIdx, labelHeight, valueHeight, h)
    }
    var rowsHeight = 0f
    metrics.forEach { rowsHeight += it.h }
    // Rows are separated by 8px gaps, n-1 of them, and the paint loop uses the same gap.
    rowsHeight += if (metrics.size > 1) (metrics.size - 1) * 8f else 0f

    val footerPaint = textPaint(22f, MUTED, false)
    val footerHeight = if (footer.isBlank()) 0f else measureWrapped(footer, footerPaint, contentWidth)

    val headerBottom = headerHeight + 48f
    // The extra 52px leaves room for the check badge, which is centred on the header's bottom
    // edge.
    val bodyTop = headerBottom + if (isCompressed) 0f else 52f
    // The compressed layout reserves 264px for the code box. The sum is raised to a floor of 1400
    // or 980 pixels, so short slips keep a fixed minimum height.
    val targetHeight = max(
      if (isCompressed) 1400f else 980f,
      bodyTop + 16f + (if (isCompressed) 264f else 0f) + heroHeight + rowsHeight +
        (if (footerHeight > 0f) footerHeight + 36f else 0f) + 44f + 48f + 32f,
    ).toInt()

    // ARGB_8888 uses 4 bytes per pixel; at 1400px tall that is about 6 MB.
    val bmp = Bitmap.createBitmap(WIDTH, targetHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    canvas.drawColor(PAGE)

    val outer = 48f
    val cardRadius = 40f
    val cardRect = RectF(outer, outer, WIDTH - outer, targetHeight - outer)
    val clip = Path().apply { addRoundRect(cardRect, cardRadius, cardRadius, Path.Direction.CW) }
    // The rounded clip gives the square header rect its rounded top corners. It is restored before
    // the body, so later drawing is not clipped.
    canvas.save()
    canvas.clipPath(clip)
    val cardFill = Paint().apply { color = PAPER }
    canvas.drawRect(cardRect, cardFill)

    val headerFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = FOREST
    }
    canvas.drawRect(outer, outer, WIDTH - outer, headerBottom, headerFill)
    val headerTextTop = outer + 40f
    // drawAligned returns the height it used, which places the title directly under the bank line.
    val bankTextBottom = headerTextTop + drawAligned(canvas, bankText, centerLeft, headerTextTop, contentWidth, bankEyebrowPaint, Align.CENTER) + 14f
    drawAligned(canvas, titleText, centerLeft, bankTextBottom, contentWidth, bankTitlePaint, Align.CENTER)
    canvas.restore()

    var body: Float
    if (!isCompressed) {
      drawCheck(canvas, WIDTH / 2f, headerBottom)
      body = bodyTop + 8f
    } else {
      // The box is 200px tall and starts 28px below the header; body resumes at boxTop + 228,
      // which is 28px below the box.
      val boxTop = headerBottom + 28f
      val boxR = RectF(centerLeft, boxTop, centerLeft + contentWidth, boxTop + 200f)
      val boxFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = CODE_BG }
      canvas.drawRoundRect(boxR, 24f, 24f, boxFill)
      val boxStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = CODE_STROKE
        style = Paint.Style.STROKE
        strokeWidth = 3f
      }
      canvas.drawRoundRect(boxR, 24f, 24f, boxStroke)
      drawAligned(canvas, fields["secretCodeLabel"].orEmpty(), centerLeft + 32f, boxTop + 28f, contentWidth - 64f, textPaint(22f, AMBER, true), Align.CENTER)
      drawAligned(canvas, secretCode, centerLeft, boxTop + 88f, contentWidth, textPaint(68f, AMBER, true).apply {
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
      }, Align.CENTER)
      body = boxTop + 228f
    }

    if (hero != null) {
      body += 12f
      body += drawAligned(canvas, hero.second, centerLeft, body, contentWidth, heroValuePaint, Align.CENTER)
      body += 6f
      body += drawAligned(canvas, hero.first, centerLeft, body, contentWidth, heroLabelPaint, Align.CENTER)
      body += 22f
    }

    val divider = Paint().apply {
      color = LINE
      strokeWidth = 2f
    }
    // Each row starts at body and advances it by its stored height plus 8px, matching rowsHeight
    // from the measuring pass.
    metrics.forEachIndexed { idx, m ->
      if (m.emphasize) {
        val washR = RectF(centerLeft - 16f, body, WIDTH - centerLeft + 16f, body + m.h)
        val washFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = WASH }
        canvas.drawRoundRect(washR, 16f, 16f, washFill)
      }
      // Centring offset example: a two-line label at 24px is 64.8 tall and a one-line value at
      // 28px is 37.8, so h is 100.8. The label is then drawn 18px down and the value 31.5px down.
      drawAligned(canvas, m.label, centerLeft, body + (m.h - m.labelH) / 2f, labelWidth, labelPaint, Align.LEFT)
      drawAligned(canvas, m.value, centerLeft + labelWidth + 28f, body + (m.h - m.valueH) / 2f, valueWidth, if (m.emphasize) emphasizePaint else valuePaint, Align.RIGHT)
      val bottomBoundary = body + m.h
      val nextRow = metrics.getOrNull(idx + 1)
      // A divider goes only between two rows that are both un-emphasized, and never below the last
      // row.
      if (idx < metrics.lastIndex && !m.emphasize && !(nextRow?.emphasize == true)) {
        canvas.drawLine(centerLeft, bottomBoundary, WIDTH - centerLeft, bottomBoundary, divider)
      }
      body = bottomBoundary + 8f
    }

    // The footer gets its own 12px gap, a full-width divider and a 24px gap before its text.
    if (footer.isNotBlank()) {
      body += 12f
      canvas.drawLine(centerLeft, body, WIDTH - centerLeft, body, divider)
      body += 24f
      drawAligned(canvas, footer, centerLeft, body, contentWidth, footerPaint, Align.CENTER)
    }
    return bmp
  }

  /**
   * An 8px white ring is drawn around a green disc of radius 42, then a rounded white tick stroke
   * on top.
   */
  private fun drawCheck(canvas: Canvas, cx: Float, cy: Float) {
    val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = PAPER }
    canvas.drawCircle(cx, cy, 50f, ring)
    val shell = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = FOREST }
    canvas.drawCircle(cx, cy, 42f, shell)
    val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = PAPER
      style = Paint.Style.STROKE
      strokeWidth = 7f
      strokeCap = Paint.Cap.ROUND
      strokeJoin = Paint.Join.ROUND
    }
    val check = Path().apply {
      moveTo(cx - 16f, cy + 1f)
      lineTo(cx - 4f, cy + 14f)
      lineTo(cx + 18f, cy - 12f)
    }
    canvas.drawPath(check, stroke)
  }

  /**
   * Null or blank input gives no rows. Entries that are not objects are skipped, missing keys read
   * as "", and rows with both fields blank are dropped. Malformed JSON makes JSONArray throw.
   */
  private fun parseRows(json: String?): List<Pair<String, String>> {
    if (json.isNullOrBlank()) return emptyList()
    val array = JSONArray(json)
    val out = ArrayList<Pair<String, String>>(array.length())
    for (i in 0 until array.length()) {
      val o = array.optJSONObject(i) ?: continue
      val label = o.optString("label")
      val value = o.optString("value")
      if (label.isNotBlank() || value.isNotBlank()) {
        out.add(label to value)
      }
    }
    return out
  }

  /**
   * Holds the measured heights so the paint pass reuses them instead of wrapping the text again.
   */
  private data class RowMetric(
    val label: String,
    val value: String,
    val emphasize: Boolean,
    val labelH: Float,
    val valueH: Float,
    val h: Float,
  )

  private fun textPaint(sizePx: Float, color: Int, bold: Boolean): TextPaint {
    return TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
      this.color = color
      textSize = sizePx
      typeface = Typeface.create(Typeface.SANS_SERIF, if (bold) Typeface.BOLD else Typeface.NORMAL)
    }
  }

  /**
   * The 1.35 × textSize line height must match drawAligned; three lines at 28px measure 113.4.
   */
  private fun measureWrapped(text: String, paint: TextPaint, maxWidth: Float): Float {
    if (text.isBlank()) return 0f
    val lines = wrap(text, paint, maxWidth)
    return lines.size * (paint.textSize * 1.35f)
  }

  private enum class Align { LEFT, CENTER, RIGHT }

  private fun drawAligned(
    canvas: Canvas,
    text: String,
    x: Float,
    topY: Float,
    maxWidth: Float,
    paint: TextPaint,
    align: Align,
  ): Float {
    // Blank text draws nothing and reports zero, consistent with measureWrapped.
    if (text.isBlank()) return 0f
    val lines = wrap(text, paint, maxWidth)
    val lineHeight = paint.textSize * 1.35f
    // ascent() is negative, so negating it moves each line from its top edge down to its baseline.
    val ascent = -paint.ascent()
    lines.forEachIndexed { index, line ->
      val lineWidth = paint.measureText(line)
      val startX = when (align) {
        Align.LEFT -> x
        Align.CENTER -> x + (maxWidth - lineWidth) / 2f
        Align.RIGHT -> x + maxWidth - lineWidth
      }
      canvas.drawText(line, startX, topY + ascent + index * lineHeight, paint)
    }
    return lines.size * lineHeight
  }

  /**
   * Greedy wrapping on whitespace. A single word wider than maxWidth still gets its own line and
   * is not broken. If no line is produced, a single empty line is returned.
   */
  private fun wrap(text: String, paint: TextPaint, maxWidth: Float): List<String> {
    val words = text.split(Regex("\\s+"))
    val lines = ArrayList<String>()
    var line = ""
    for (word in words) {
      val next = if (line.isEmpty()) word else "$line $word"
      if (paint.measureText(next) <= maxWidth) {
        line = next
      } else {
        if (line.isNotEmpty()) lines.add(line)
        line = word
      }
    }
    if (line.isNotEmpty()) lines.add(line)
    return if (lines.isEmpty()) listOf("") else lines
  }

  private fun insertPng(context: Context, bitmap: Bitmap, fileName: String): Uri {
    val resolver = context.contentResolver
    val values = ContentValues().apply {
      put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
      put(MediaStore.Images.Media.MIME_TYPE, "image/png")
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/TMB")
        put(MediaStore.Images.Media.IS_PENDING, 1)
      }
    }
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
      ?: throw IllegalStateException("Gallery insert failed")
    try {
      resolver.openOutputStream(uri)?.use { stream ->
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
          throw IllegalStateException("PNG compress failed")
        }
      } ?: throw IllegalStateException("Could not open gallery stream")
    } catch (e: Exception) {
      resolver.delete(uri, null, null)
      throw e
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // The insert values are cleared and reused so the update changes only IS_PENDING.
      values.clear()
      values.put(MediaStore.Images.Media.IS_PENDING, 0)
      resolver.update(uri, values, null, null)
    }
    return uri
  }
}
