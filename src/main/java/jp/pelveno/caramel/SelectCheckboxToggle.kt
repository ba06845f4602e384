package jp.pelveno.caramel

/** The checkbox toggles a trash entry's selection the same way as its row. */
internal typealias SelectCheckboxToggle = SelectRowToggle
