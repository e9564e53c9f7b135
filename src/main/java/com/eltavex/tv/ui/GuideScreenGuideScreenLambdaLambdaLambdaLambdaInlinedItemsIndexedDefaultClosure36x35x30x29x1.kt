package com.eltavex.tv.ui

class GuideScreenGuideScreenLambdaLambdaLambdaLambdaInlinedItemsIndexedDefaultClosure36x35x30x29x1(
    private val key: (Int, Int) -> Any,
    private val items: List<Int>,
) : (Int) -> Any
{
    override fun invoke(index: Int): Any
    {
        return key(index, items[index])
    }
}
