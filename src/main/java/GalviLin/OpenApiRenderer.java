package GalviLin;

/**
 * Writes the service description as OpenAPI 3 JSON (format oas): the paths and schemas of
 * SwaggerRenderer, with servers, requestBody and components.
 */
public class OpenApiRenderer extends SwaggerRenderer {
  protected boolean isOpenApi() {
    return true;
  }
}
