package com.renvovel.core.stats

/**
 * Чистые хелперы статистики: человеческие единицы, вердикт «качества связи».
 */
object ConnStats {

    fun humanSpeed(bytesPerSec: Long): String = human(bytesPerSec) + "/с"
    fun humanBytes(bytes: Long): String = human(bytes)

    private fun human(v: Long): String {
        // Negative counts print as "0 Б".
        val x = if (v < 0) 0L else v
        return when {
            // Decimal units, not 1024. round1 truncates, so 1_999_999 shows "1.9 МБ", not "2.0
            // МБ".
            x >= 1_000_000_000 -> "${round1(x, 1_000_000_000)} ГБ"
            x >= 1_000_000 -> "${round1(x, 1_000_000)} МБ"
            x >= 1_000 -> "${round1(x, 1_000)} КБ"
            else -> "$x Б"
        }
    }

    /** Качество по пингу (мс → вердикт). */
    fun quality(latencyMs: Long): String = when {
        // Negative latency means no reply. These thresholds mirror qualityBars, so change both
        // together.
        latencyMs < 0 -> "нет отклика"
        latencyMs < 120 -> "отличное"
        latencyMs < 250 -> "хорошее"
        latencyMs < 500 -> "среднее"
        else -> "слабое"
    }

    /** Число заполненных полосок (0..4) для индикатора. */
    fun qualityBars(latencyMs: Long): Int = when {
        latencyMs < 0 -> 0
        latencyMs < 120 -> 4
        latencyMs < 250 -> 3
        latencyMs < 500 -> 2
        else -> 1
    }

    /** Одна цифра после точки, остаток отбрасывается. */
    private fun round1(value: Long, unit: Long): String =
        (value * 10 / unit).let { "${it / 10}.${it % 10}" }
}
