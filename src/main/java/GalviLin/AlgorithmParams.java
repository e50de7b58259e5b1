package GalviLin;

/**
 * The mask generation AlgorithmIdentifier of RSASSA-PSS: MGF1 (1.2.840.113549.1.1.8), whose
 * parameters are the AlgorithmIdentifier of its hash, SHA-1 by default.
 */
class AlgorithmParams extends AlgorithmInfo {
  AlgorithmInfo algorithm = new AlgorithmInfo();

  public AlgorithmParams() {
    oid.value = "1.2.840.113549.1.1.8";
    algorithm.oid.value = "1.3.14.3.2.26";
    parameters = algorithm;
  }
}
