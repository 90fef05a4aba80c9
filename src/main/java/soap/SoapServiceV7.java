package soap;

/**
 * CMS protocol version 7 (see SoapService for what each version offers).
 */
public class SoapServiceV7 extends SoapService {
    public SoapServiceV7(String xmdsUrl, int legacy, String serverKey) {
        super(xmdsUrl, legacy, serverKey);
    }

    @Override
    public int getVersion() {
        return 7;
    }
}
