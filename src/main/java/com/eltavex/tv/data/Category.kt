/*
 * Fixed set of genres, where each constant holds its Hebrew title in the title property.
 */
package com.eltavex.tv.data

/**
 * קטגוריות (ז'אנרים).
 */
enum class Category(val title: String) {
    NEWS("ערוצים מרכזיים"),
    MOVIES("סרטים"),
    SERIES("סדרות ובידור"),
    SPORT("ספורט"),
    DOCU("תעודה וטבע"),
    LIFESTYLE("לייפסטייל ואוכל"),
    KIDS("ילדים"),
    MUSIC("מוזיקה"),
    OTHER("עוד ערוצים"),
}
