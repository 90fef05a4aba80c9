package soap;

/**
 * CMS protocol version 4 (see SoapService for what each version offers).
 */
public class SoapServiceV4 extends SoapService {
    public SoapServiceV4(String xmdsUrl, int legacy, String serverKey) {
        super(xmdsUrl, legacy, serverKey);
    }

    @Override
    public int getVersion() {
        return 4;
    }
}
