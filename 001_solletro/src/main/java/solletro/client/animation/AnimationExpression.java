/*
 * Compiles a text expression into a tree of lambda nodes and evaluates it against a
 * caller-supplied Context of named numbers and booleans. Parsing is recursive descent from or()
 * down to primary(), and each level loops so its binary operators associate to the left. Every
 * value is a double, with booleans stored as 1 or 0. Failures become defaults: compile returns
 * null, and the number and bool helpers return the caller's fallback for a null expression, a
 * thrown RuntimeException or, for numbers, a non-finite result. The string entry points compile on
 * each call and read variables from a Float map.
 */
package solletro.client.animation;

import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleBinaryOperator;
import java.util.function.DoubleUnaryOperator;

/**
 * Scalar-expression parser. It returns null for invalid input so callers can apply their own
 * fallback: true for conditions, and the given number for weights.
 */
final class AnimationExpression {
   private AnimationExpression() {
   }

   /** Variable names are looked up in lower case; callers define exactly which names participate. */
   interface Context {
      /**
       * Returns null when the name is unknown; primary() asks bool first and only then number, so
       * a name answered by both is read as a boolean.
       */
      Double number(String name);
      Boolean bool(String name);

      /** Seed mixed into random(); zero by default. */
      default long randomSeed() {
         return 0L;
      }

      /** Expression random(v): a deterministic value in [0,1) for the given input and seed. */
      default double random(double value) {
         // Non-finite inputs are replaced by 0.0, so NaN and both infinities give the same result
         // for a given seed.
         long bits = Double.doubleToLongBits(Double.isFinite(value) ? value : 0.0D);
         long hash = randomSeed() ^ bits ^ 0x9E3779B97F4A7C15L;
         // The mixing is pure arithmetic on the seed and the input bits, so the same pair always
         // yields the same value.
         hash ^= hash >>> 30;
         hash *= -4658895280553007687L;
         hash ^= hash >>> 27;
         hash *= -7723592293110705685L;
         hash ^= hash >>> 31;
         // The top 53 bits scaled by 2^-53 give a double in [0,1); the largest possible result is
         // (2^53-1)/2^53, just under 1.
         return (hash >>> 11) * 0x1.0p-53D;
      }
   }

   /**
    * Used when a caller passes a null context: every lookup returns null, so any expression naming
    * a variable other than true, false or pi evaluates to the fallback.
    */
   static final Context EMPTY = new Context() {
      public Double number(String name) {
         return null;
      }

      public Boolean bool(String name) {
         return null;
      }
   };

   static Expression compile(String source) {
      return compile(source, "compat JSON");
   }

   static Expression compile(String source, String location) {
      if (source == null || source.isBlank()) {
         return null;
      } else {
         try {
            Parser parser = new Parser(source);
            Node root = parser.expression();
            // Trailing whitespace is consumed before the end check, so "1 " compiles while "1 2"
            // or "1)" leave unread text and yield null.
            parser.space();
            if (!parser.end()) {
               return null;
            }

            return new Expression(source, root);
         } catch (RuntimeException ignored) {
            return null;
         }
      }
   }

   static float number(Expression expression, Context context, float fallback) {
      if (expression == null) {
         return fallback;
      } else {
         try {
            // A null context is replaced by EMPTY, so variable lookups throw and fall back instead
            // of failing on null.
            double result = expression.root.eval(context == null ? EMPTY : context).number();
            // NaN or infinity, for example from a variable holding NaN, returns the fallback
            // instead of a non-finite float.
            return Double.isFinite(result) ? (float)result : fallback;
         } catch (RuntimeException ignored) {
            return fallback;
         }
      }
   }

   static boolean bool(Expression expression, Context context, boolean fallback) {
      if (expression == null) {
         return fallback;
      } else {
         try {
            // Any nonzero result counts as true, including NaN, since NaN != 0 holds.
            return expression.root.eval(context == null ? EMPTY : context).bool();
         } catch (RuntimeException ignored) {
            return fallback;
         }
      }
   }

   static boolean condition(String source, Map<String, Float> variables) {
      Expression expression = compile(source, "locomotion condition");
      // Invalid, blank or unevaluable conditions count as true.
      return bool(expression, mapContext(variables), true);
   }

   static float number(String source, Map<String, Float> variables, float fallback) {
      Expression expression = compile(source, "locomotion weight");
      return number(expression, mapContext(variables), fallback);
   }

   private static Context mapContext(Map<String, Float> variables) {
      return new Context() {
         public Double number(String name) {
            // The parser lower-cases names before lookup, so a map key containing upper-case
            // letters is never matched.
            Float value = variables == null ? null : variables.get(name);
            return value == null ? null : value.doubleValue();
         }

         public Boolean bool(String name) {
            return null;
         }
      };
   }

   static final class Expression {
      private final String source;
      private final Node root;

      private Expression(String source, Node root) {
         this.source = source;
         this.root = root;
      }
   }

   private static record Value(double number) {
      boolean bool() {
         return this.number != 0.0D;
      }

      static Value bool(boolean value) {
         return new Value(value ? 1.0D : 0.0D);
      }
   }

   private interface Node {
      Value eval(Context context);
   }

   private static final class Parser {
      private final String text;
      /**
       * Position of the next unread character. Rules only move it forward and nothing rewinds it,
       * so a failed take has advanced past whitespace only.
       */
      private int index;

      private Parser(String text) {
         this.text = text;
      }

      private boolean end() {
         return this.index >= this.text.length();
      }

      private void space() {
         while (!this.end() && Character.isWhitespace(this.text.charAt(this.index))) {
            this.index++;
         }
      }

      private boolean take(String token) {
         this.space();
         // This is a plain prefix match, so take("<") also matches the start of "<="; the callers
         // try longer tokens first.
         if (!this.text.startsWith(token, this.index)) {
            return false;
         } else {
            this.index += token.length();
            return true;
         }
      }

      private Node expression() {
         return this.or();
      }

      /**
       * Lowest precedence level, so "a || b && c" parses as a || (b && c).
       */
      private Node or() {
         Node left = this.and();

         while (this.take("||")) {
            Node right = this.and();
            Node previous = left;
            // The copies into effectively final locals are needed for lambda capture. Java's ||
            // short-circuits, so the right side, and any lookup failure in it, is skipped when the
            // left side is true.
            left = c -> Value.bool(previous.eval(c).bool() || right.eval(c).bool());
         }

         return left;
      }

      private Node and() {
         Node left = this.equality();

         while (this.take("&&")) {
            Node right = this.equality();
            Node previous = left;
            // The right side is evaluated only when the left side is true.
            left = c -> Value.bool(previous.eval(c).bool() && right.eval(c).bool());
         }

         return left;
      }

      private Node equality() {
         Node left = this.comparison();

         while (true) {
            if (this.take("==")) {
               Node right = this.comparison();
               Node previous = left;
               // Operands are compared as doubles, so true == 1 holds and NaN == NaN is false.
               left = c -> Value.bool(previous.eval(c).number() == right.eval(c).number());
            } else {
               if (!this.take("!=")) {
                  return left;
               }

               Node right = this.comparison();
               Node previous = left;
               left = c -> Value.bool(previous.eval(c).number() != right.eval(c).number());
            }
         }
      }

      private Node comparison() {
         Node left = this.sum();

         while (true) {
            // Two-character operators are tried before ">" and "<"; otherwise "a >= 2" would take
            // ">" and then fail on "= 2".
            if (this.take(">=")) {
               Node right = this.sum();
               Node previous = left;
               left = c -> Value.bool(previous.eval(c).number() >= right.eval(c).number());
            } else if (this.take("<=")) {
               Node right = this.sum();
               Node previous = left;
               left = c -> Value.bool(previous.eval(c).number() <= right.eval(c).number());
            } else if (this.take(">")) {
               Node right = this.sum();
               Node previous = left;
               left = c -> Value.bool(previous.eval(c).number() > right.eval(c).number());
            } else {
               if (!this.take("<")) {
                  return left;
               }

               Node right = this.sum();
               Node previous = left;
               left = c -> Value.bool(previous.eval(c).number() < right.eval(c).number());
            }
         }
      }

      /**
       * For example, "5 - 2 - 1" loops twice and builds (5 - 2) - 1 = 2.
       */
      private Node sum() {
         Node left = this.product();

         while (true) {
            if (this.take("+")) {
               Node right = this.product();
               Node previous = left;
               left = c -> new Value(previous.eval(c).number() + right.eval(c).number());
            } else {
               if (!this.take("-")) {
                  return left;
               }

               Node right = this.product();
               Node previous = left;
               left = c -> new Value(previous.eval(c).number() - right.eval(c).number());
            }
         }
      }

      private Node product() {
         Node left = this.unary();

         while (true) {
            if (this.take("*")) {
               Node right = this.unary();
               Node previous = left;
               left = c -> new Value(previous.eval(c).number() * right.eval(c).number());
            } else if (this.take("/")) {
               Node right = this.unary();
               Node previous = left;
               left = c -> {
                  double divisor = right.eval(c).number();
                  // A zero divisor yields 0 instead of infinity or NaN, so "4 / 0" is 0. The
                  // divisor is evaluated before the dividend.
                  return new Value(divisor == 0.0D ? 0.0D : previous.eval(c).number() / divisor);
               };
            } else {
               if (!this.take("%")) {
                  return left;
               }

               Node right = this.unary();
               Node previous = left;
               left = c -> {
                  double divisor = right.eval(c).number();
                  // The same zero-divisor rule applies to the remainder, which keeps the sign of
                  // the dividend: "-7 % 3" is -1.
                  return new Value(divisor == 0.0D ? 0.0D : previous.eval(c).number() % divisor);
               };
            }
         }
      }

      private Node unary() {
         // Unary operators recurse, so they can be stacked, as in "!!x" or "--2". The "!" operator
         // turns any nonzero value into 0 and zero into 1.
         if (this.take("!")) {
            Node value = this.unary();
            return c -> Value.bool(!value.eval(c).bool());
         } else if (this.take("-")) {
            Node value = this.unary();
            return c -> new Value(-value.eval(c).number());
         } else {
            return this.take("+") ? this.unary() : this.primary();
         }
      }

      private Node primary() {
         if (this.take("(")) {
            Node value = this.expression();
            if (!this.take(")")) {
               throw new IllegalArgumentException();
            } else {
               return value;
            }
         } else {
            this.space();
            // Literals are runs of digits and dots only, so exponents are not part of a literal:
            // "1e3" stops after "1", and the leftover text makes compile return null.
            if (!this.end() && (Character.isDigit(this.text.charAt(this.index)) || this.text.charAt(this.index) == '.')) {
               int start = this.index;

               while (!this.end() && (Character.isDigit(this.text.charAt(this.index)) || this.text.charAt(this.index) == '.')) {
                  this.index++;
               }

               double literal = Double.parseDouble(this.text.substring(start, this.index));
               return c -> new Value(literal);
            } else {
               int start = this.index;

               // Names may contain letters, digits, "_" and ".", so a dotted name such as "a.b" is
               // a single variable.
               while (!this.end()
                  && (
                     Character.isLetterOrDigit(this.text.charAt(this.index))
                        || this.text.charAt(this.index) == '_'
                        || this.text.charAt(this.index) == '.'
                  )) {
                  this.index++;
               }

               String name = this.text.substring(start, this.index).toLowerCase(Locale.ROOT);
               // An empty name means the next character starts no valid term, such as ")" or the
               // end of the text.
               if (name.isEmpty()) {
                  throw new IllegalArgumentException();
               } else if (this.take("(")) {
                  return this.function(name);
               } else {
                  return switch (name) {
                        case "true" -> c -> Value.bool(true);
                        case "false" -> c -> Value.bool(false);
                        case "pi" -> c -> new Value(Math.PI);
                        // Unknown names are resolved at evaluation time, so an unbound variable
                        // compiles and only makes evaluation fall back.
                        default -> c -> {
                           Boolean bool = c.bool(name);
                           if (bool != null) {
                              return Value.bool(bool);
                           } else {
                              Double number = c.number(name);
                              if (number == null) {
                                 throw new IllegalArgumentException();
                              } else {
                                 return new Value(number);
                              }
                           }
                        };
                     };
               }
            }
         }
      }

      private Node function(String name) {
         // Up to three comma-separated arguments are read; a fourth leaves a "," where ")" is
         // expected and fails.
         Node first = this.expression();
         Node second = null;
         Node third = null;
         if (this.take(",")) {
            second = this.expression();
         }

         if (this.take(",")) {
            third = this.expression();
         }

         if (!this.take(")")) {
            throw new IllegalArgumentException();
         } else {
            Node a = first;
            Node b = second;
            Node cNode = third;
            return switch (name) {
               case "sin" -> one(a, Math::sin);
               case "cos" -> one(a, Math::cos);
               case "abs" -> one(a, Math::abs);
               // Negative input is clamped to 0, so sqrt never yields NaN here.
               case "sqrt" -> one(a, x -> Math.sqrt(Math.max(0.0D, x)));
               // Math.round(double) rounds half up into a long, so round(-2.5) is -2.
               case "round" -> one(a, x -> Math.round(x));
               case "random" -> c -> new Value(c.random(a.eval(c).number()));
               // A missing second argument for min or max fails during compilation through two().
               case "min" -> two(a, b, Math::min);
               case "max" -> two(a, b, Math::max);
               case "clamp" -> c -> {
                  // For the three-argument functions, a missing argument is detected only when the
                  // node is evaluated, which then produces the fallback.
                  need(b, cNode);
                  double value = a.eval(c).number();
                  // The argument order is value, low, high. For example, clamp(5, 0, 1) gives
                  // max(0, min(1, 5)) = 1, and low wins when low > high.
                  return new Value(Math.max(b.eval(c).number(), Math.min(cNode.eval(c).number(), value)));
               };
               case "lerp" -> c -> {
                  need(b, cNode);
                  double t = a.eval(c).number();
                  // lerp(t, from, to) computes from + (to - from) * t with t unclamped, so
                  // lerp(0.25, 2, 6) = 2 + 4 * 0.25 = 3.
                  return new Value(b.eval(c).number() + (cNode.eval(c).number() - b.eval(c).number()) * t);
               };
               case "smoothstep" -> c -> {
                  need(b, cNode);
                  double edge0 = a.eval(c).number();
                  double edge1 = b.eval(c).number();
                  double x = cNode.eval(c).number();
                  // Equal edges give 0 instead of dividing by zero. For example, smoothstep(0, 2,
                  // 1) has t = 0.5 and result 0.25 * 2 = 0.5.
                  double t = edge0 == edge1 ? 0.0D : Math.max(0.0D, Math.min(1.0D, (x - edge0) / (edge1 - edge0)));
                  return new Value(t * t * (3.0D - 2.0D * t));
               };
               default -> throw new IllegalArgumentException();
            };
         }
      }

      private static Node one(Node a, DoubleUnaryOperator operation) {
         return c -> new Value(operation.applyAsDouble(a.eval(c).number()));
      }

      private static Node two(Node a, Node b, DoubleBinaryOperator operation) {
         if (b == null) {
            throw new IllegalArgumentException();
         } else {
            return c -> new Value(operation.applyAsDouble(a.eval(c).number(), b.eval(c).number()));
         }
      }

      /**
       * Throws from inside an evaluating lambda, so the caller's catch turns the error into the
       * fallback.
       */
      private static void need(Node a, Node b) {
         if (a == null || b == null) {
            throw new IllegalArgumentException();
         }
      }
   }
}
