/**
 * Loads sets of palette-indexed sprites from packed resource files and hands them out by file
 * name, and also loads sound data. fileLists names the sprites of each set in the order their data
 * appears in the matching resource. load(n) decodes resource n into spriteList, replacing the
 * previously loaded set in the shared static arrays. getSprite searches only the set loaded last,
 * so load must run before any sprite is requested.
 */
public class Setup {

    public static String
        fileLists[][]={
        {"logo1.kspr",
        "logo2.kspr",
        "kiloosplash.kspr",
        "support.kspr",
        "arrow1.kspr",
        "arrow2.kspr",
        "border.kspr",
        "gametop.kspr",
        "highscoretop.kspr",
        "instructionstop.kspr",
        "menutop.kspr",
        "rehearsetop.kspr",
        "shoptop.kspr",
        "sleeptop.kspr",
        "soft1.kspr",
        "soft2.kspr",
        "star.kspr",
        "statstop.kspr",
        "tourtop.kspr"
        },
        {"bface1.kspr",
        "bface2.kspr",
        "bface3.kspr"},
        {"gface1.kspr",
        "gface2.kspr",
        "gface3.kspr"}
        };

    private static String fileList[];
    private static boolean spriteCopyList[];
    private static Sprite spriteList[];

    /**
     * Maps a signed byte to 0..255, for example -1 to 255 and -128 to 128.
     */
    public final static int convertByte(byte b) {
        if (b<0) return 256+b;
        return b;
    }

    public static void load(int listNo) {
        // Releasing the old set before collecting lets its memory be reclaimed before the new
        // arrays are allocated.
        spriteCopyList=null;
        spriteList=null;
        System.gc();
        fileList=fileLists[listNo];
        spriteCopyList=new boolean[fileList.length];
        spriteList=new Sprite[spriteCopyList.length];

        String resourceList[]={
            "/data/data.dat","/data/bface.dat","/data/gface.dat"
        };

        try {
            java.io.InputStream stream=
                "".getClass().getResourceAsStream(
                resourceList[listNo]);
            // Each sprite starts with an 8-byte header: byte 2 is the frame count, byte 3 a format
            // tag, and bytes 4-5 and 6-7 the width and height, high byte first, so 0x00 0x60 means
            // 96.
            byte[] buffer=new byte[8];
            Sprite sprite=null;
            for (int i=0;i<fileList.length;i++) {
                stream.read(buffer);
                if (convertByte(buffer[3])==0x10) {
                    // A short list
                    int frameCount=
                        convertByte(buffer[2]);
                    int width=convertByte(buffer[4])<<8;
                    width=width+convertByte(buffer[5]);
                    int height=convertByte(buffer[6])<<8;
                    height=height+convertByte(buffer[7]);
                    sprite=new Sprite();
                    sprite.pixels=new short[frameCount][];
                    sprite.width=width;
                    sprite.height=height;
                    sprite.frameCount=frameCount;
                    for (int j=0;j<frameCount;j++) {
                        // Each frame holds a colour count, a two-byte transparent palette index,
                        // that many three-byte palette entries, then one palette index per pixel.
                        int colorCount=convertByte(
                            (byte)stream.read());
                        int transColor=
                            convertByte((byte)stream.read())<<8;
                        transColor+=convertByte(
                            (byte)stream.read());

                        // read the animation
                        byte[] rgb=new byte[colorCount*3];

                        // Load palletes into int array
                        int[] pallete=new int[colorCount];
                        stream.read(rgb);
                        // Each channel keeps its top 4 bits; the first byte lands in bits 0-3, the
                        // second in 4-7, the third in 8-11. Opaque entries add 0x1f000, whose 0xF
                        // in bits 12-15 survives the cast to short: bytes FF 80 00 give 0x08F,
                        // then 0x1F08F, stored as 0xF08F. The transparent entry keeps alpha 0.
                        for (int k=0;k<(rgb.length/3);k++) {
                            int r=convertByte(rgb[k*3])>>4;
                            int g=convertByte(rgb[k*3+1])>>4;
                            int b=convertByte(rgb[k*3+2])>>4;
                            if (k==transColor) {
                                pallete[k]=(r+(g<<4)+
                                    (b<<8));
                            }
                            else {
                                // Any color except trans 16 bits
                                pallete[k]=(r+(g<<4)+
                                    (b<<8)+0x1f000);
                            }
                        }
                        // clear variables for not wasting space
                        rgb=null;
                        sprite.pixels[j]=new short[width*
                            height];

                        byte[] animationData=
                            new byte[width*height];
                        stream.read(animationData);

                        //Load pixels into short indexed color
                        for (int k=0;k<animationData.length;
                            k++) {
                            // The index byte is signed, so only values 0..127 select a palette
                            // entry.
                            byte pixel=animationData[k];
                            sprite.pixels[j][k]=
                                (short)pallete[pixel];
                        }
                    }
                }
                spriteCopyList[i]=false;
                spriteList[i]=sprite;
            }
            stream.close();
        }
        catch (Exception le) {
            // A read or decode error is only printed; sprites not reached stay null and the method
            // returns normally.
            le.printStackTrace();
        }
    }

    public static Sprite getSprite(String spriteFile) {
        // Returns the loaded sprite the first time, a copy after that
        int i=0;
        // Linear search of the loaded set; later copies share the pixel arrays but keep their own
        // position and frame.
        while (i<fileList.length) {
            if (spriteFile.equals(fileList[i])) break;
            i++;
        }
        if (i<fileList.length) {
            if (!spriteCopyList[i]) {
                spriteCopyList[i]=true;
                return spriteList[i];
            }
            else {
                return new Sprite(spriteList[i]);
            }
        }
        System.out.println(spriteFile+" not found.");
        return null;
    }

    public static com.nokia.mid.sound.Sound loadSound(
        String songFile) {
        // 6-byte header; the data size in bits is the product
        // of the two 16-bit values at offsets 2 and 4
        try {
            java.io.InputStream stream=
                "".getClass().getResourceAsStream(
                songFile);
            byte[] buffer=new byte[6];
            stream.read(buffer);

            // Multiplication binds tighter than the shift, so the whole product is divided by 8:
            // values 8 and 100 give 800 bits, a 100-byte body.
            int size=((convertByte(buffer[2])<<8)+
                convertByte(buffer[3]))*
                ((convertByte(buffer[4])<<8)+
                convertByte(buffer[5]))>>3;
            buffer=new byte[size];
            stream.read(buffer);
            stream.close();
            return new com.nokia.mid.sound.Sound(
                buffer,1);

        }
        catch (Exception e) {
        }
        // Any failure, including a missing resource, returns null after printing the file name.
        System.out.println("error: "+songFile);
        return null;
    }

}
