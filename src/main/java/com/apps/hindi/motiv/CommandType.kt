/*
 * Ten named kinds of content command, carrying no data or behaviour.
 */
package com.apps.hindi.motiv

enum class CommandType {
    ChapterTitle,
    ChapterPageHeading,
    ChapterDesc,
    Paragraph,
    Header1,
    Header2,
    Header3,
    Image,
    ImageCR,
    NewLine;
}
