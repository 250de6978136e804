/*
 * Checks that Tidy.tidy re-indents code by four spaces per open brace, puts closing-brace lines
 * one level back, ignores braces in strings, chars and comments, and keeps text whole.
 */
package Neptune.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TidyTest {

  @Test
  void indentsByBraceDepthAndDedentsClosingLines() {
    String in = "class A {\nvoid f() {\nif (x) {\ny();\n} else {\nz();\n}\n}\n}";
    String out = "class A {\n    void f() {\n        if (x) {\n            y();\n"
        + "        } else {\n            z();\n        }\n    }\n}";
    assertEquals(out, Tidy.tidy(in));
    // Feeding the tidied text back in must give it unchanged.
    assertEquals(out, Tidy.tidy(out));
  }

  @Test
  void bracesInStringsCharsAndCommentsDoNotCount() {
    String in = "f() {\n s = \"{\\\"{\";\n c = '{';\n // {\n /* { */ g();\n}\nh();";
    String out = "f() {\n    s = \"{\\\"{\";\n    c = '{';\n    // {\n    /* { */ g();\n}\nh();";
    assertEquals(out, Tidy.tidy(in));
  }

  @Test
  void blockCommentsKeepTheirFormBlankLinesAndLastLineStay() {
    String in = "a {\n/**\n * doc\n */\n\n\tb;\n}\nlast";
    // Block-comment lines keep their one space after the new indent, the blank line stays empty,
    // and the tab before b is replaced.
    String out = "a {\n    /**\n     * doc\n     */\n\n    b;\n}\nlast";
    assertEquals(out, Tidy.tidy(in));
  }

  @Test
  void unbalancedTextStillComesBackWhole() {
    // Surplus closing braces and the line after them land at column zero with leading spaces
    // dropped.
    assertEquals("}\n}\nx {", Tidy.tidy("  }\n}\n  x {"));
    assertEquals("", Tidy.tidy(""));
  }
}
