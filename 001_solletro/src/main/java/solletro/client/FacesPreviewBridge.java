/*
 * Forwards studio face-preview calls to the companion Faces API by reflection and reduces every
 * outcome to either null or a message string.
 */
package solletro.client;

import java.lang.reflect.InvocationTargetException;

final class FacesPreviewBridge {
    private FacesPreviewBridge() {
    }

    /**
     * show and seek return null without any call. faces maps to showStudioFaces, and any other
     * name maps to clearStudioFaces, with types choosing the overload. A missing class, an
     * exception thrown by the target (reported by its cause) and a mismatched signature each yield
     * a message. A result that is not a String yields null.
     */
    static String call(String method, Class<?>[] types, Object... args) {
        return switch (method) {
            case "show", "seek" -> null;
            default -> {
                String target = method.equals("faces") ? "showStudioFaces" : "clearStudioFaces";
                try {
                    Class<?> api = Class.forName("solletro.client.face.api.Faces");
                    Object result = api.getMethod(target, types).invoke(null, args);
                    yield result instanceof String message ? message : null;
                } catch (ClassNotFoundException absent) {
                    yield "Facial preview requires Punchy Expressions";
                } catch (InvocationTargetException failed) {
                    yield "Expressions preview failed: " + failed.getCause();
                } catch (ReflectiveOperationException | LinkageError incompatible) {
                    yield "Incompatible Punchy Expressions preview API: " + incompatible;
                }
            }
        };
    }
}
