/*
 * Passes small Java sources through AddJavaDoc.addJavaDoc and compares the whole result. An
 * undocumented type, constructor or method gets a "Describe <name> here." block indented like the
 * declaration and placed above any annotation. The block has @param for each parameter, @return
 * for a non-void method and @throws for each thrown type. Documented code, fields, strings,
 * comments, anonymous class members and enum constants are left as they are.
 */
package Neptune.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AddJavaDocTest {

  @Test
  void skeletonHasParamsReturnAndThrowsAndIsIndentedLikeTheDeclaration() {
    String in = "public class A {\n"
        + "  A(int n) { }\n"
        + "  @Override\n"
        + "  public <T> java.util.Map<String, T> f(java.util.Map<String, T> m, int[] k, String... s)\n"
        + "      throws java.io.IOException, Exception {\n"
        + "    return m;\n"
        + "  }\n"
        + "}\n";
    // The expected text is the input with the blocks spliced in. The type parameter T gets no tag.
    String out = "/**\n * Describe A here.\n */\n" + in
        .replace("  A(int n)", "  /**\n   * Describe A here.\n   * @param n\n   */\n  A(int n)")
        .replace("  @Override", "  /**\n   * Describe f here.\n   * @param m\n   * @param k\n   * @param s\n"
            + "   * @return\n   * @throws java.io.IOException\n   * @throws Exception\n   */\n  @Override");
    assertEquals(out, AddJavaDoc.addJavaDoc(in));
    // Running it on its own output changes nothing.
    assertEquals(out, AddJavaDoc.addJavaDoc(out));
  }

  @Test
  void leavesDocumentedDeclarationsFieldsAndCodeInsideBodiesAlone() {
    // A field calling g(1), a string holding "void h() {" and a commented-out declaration must not
    // be taken for declarations.
    String in = "/** Doc. */\n"
        + "class B {\n"
        + "  int x = g(1);\n"
        + "  String s = \"void h() {\";\n"
        + "  /** Doc. */\n"
        + "  void run() {\n"
        + "    new Thread() {\n"
        + "      public void run() { }\n"
        + "    }.start();\n"
        + "    // void k() {\n"
        + "  }\n"
        + "}\n";
    assertEquals(in, AddJavaDoc.addJavaDoc(in));
  }

  @Test
  void interfaceMethodsAndEnumsButNotEnumConstants() {
    String in = "interface I {\n  void f();\n}\nenum E {\n  A(1), B(2);\n  E(int v) { }\n}\n";
    String out = "/**\n * Describe I here.\n */\ninterface I {\n  /**\n   * Describe f here.\n   */\n  void f();\n}\n"
        + "/**\n * Describe E here.\n */\nenum E {\n  A(1), B(2);\n"
        + "  /**\n   * Describe E here.\n   * @param v\n   */\n  E(int v) { }\n}\n";
    assertEquals(out, AddJavaDoc.addJavaDoc(in));
  }
}
